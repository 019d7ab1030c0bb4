/*
 * Opens evdavan_account.db and keeps its one Account table. On creation the table is made if it is
 * missing. On any version change the table is dropped and made again, so stored accounts are lost.
 */
package com.evdavan.sdk.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.evdavan.sdk.bean.Account;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * The database of the accounts that logged in on this device.
 */
public class AccountDBHelper extends OrmLiteSqliteOpenHelper {

	private static final String DB_NAME = "evdavan_account.db";
	private static final int DB_VERSION = 1;

	public AccountDBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			TableUtils.createTableIfNotExists(connectionSource, Account.class);
		} catch (SQLException e) {
			// The open-helper callbacks cannot throw the checked SQLException, so it is rethrown
			// unchecked.
			throw new IllegalStateException("create account table", e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
			// The true argument ignores errors, so a table that is already missing does not stop
			// the upgrade.
			TableUtils.dropTable(connectionSource, Account.class, true);
		} catch (SQLException e) {
			throw new IllegalStateException("drop account table", e);
		}
		// Recreates the table right after the drop, so the database is never left without it.
		onCreate(database, connectionSource);
	}
}

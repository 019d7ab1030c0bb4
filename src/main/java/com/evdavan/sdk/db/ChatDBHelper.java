/*
 * Opens one user's chat database under the name the caller passes in. It manages four tables: chat
 * sessions, chat messages, system sessions and system messages. The DAOs in this package get their
 * Dao objects from this helper. An upgrade drops every table and creates them again, which
 * discards all stored sessions and messages.
 */
package com.evdavan.sdk.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.evdavan.sdk.bean.Message;
import com.evdavan.sdk.bean.Session;
import com.evdavan.sdk.bean.SystemMessage;
import com.evdavan.sdk.bean.SystemSession;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * The messages of one user: chat sessions and their messages, system sessions and their messages.
 */
public class ChatDBHelper extends OrmLiteSqliteOpenHelper {

	private static final int DB_VERSION = 1;
	/**
	 * Both callbacks loop over this array, so a table class added here is created and dropped
	 * along with the rest.
	 */
	private static final Class<?>[] TABLES = {Session.class, Message.class, SystemSession.class, SystemMessage.class};

	public ChatDBHelper(Context context, String dbName) {
		super(context, dbName, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			for (Class<?> table : TABLES) {
				TableUtils.createTableIfNotExists(connectionSource, table);
			}
		} catch (SQLException e) {
			// A failure on one table stops the loop, and any tables already created are kept.
			throw new IllegalStateException("create chat tables", e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
			for (Class<?> table : TABLES) {
				TableUtils.dropTable(connectionSource, table, true);
			}
		} catch (SQLException e) {
			throw new IllegalStateException("drop chat tables", e);
		}
		// Recreates all the tables after the drop loop has finished.
		onCreate(database, connectionSource);
	}
}

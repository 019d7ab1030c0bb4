/*
 * Wraps an ORMLite RuntimeExceptionDao over the Account table, with one query, update or delete
 * per method, each built from a fresh builder and run at once. Rows are matched by the userId
 * column, not by the id key. Two short columns, isCurrentLoginAccount and isLastLoginAccount, hold
 * 1 or 0 to mark the signed-in account and the one used before it. Callers open the helper and
 * wrap calls in a transaction when several must hold together, since this class keeps no state
 * besides the DAO.
 */
package com.evdavan.sdk.db;

import android.content.Context;

import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.manager.PreferenceManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

public class AccountDao {

    private RuntimeExceptionDao<Account, Long> dao;
    private AccountDBHelper helper;

    public AccountDao(AccountDBHelper helper) {
        this.helper = helper;
        // The field is always null inside the constructor, so every instance takes its DAO from
        // the helper it is given.
        if (dao == null) {
            dao = this.helper.getRuntimeExceptionDao(Account.class);
        }
    }

    public Account findCurrentLoginAccount() throws SQLException {
        QueryBuilder<Account, Long> queryBuilder = dao.queryBuilder();
        // The flag is stored as a short, so the match compares against (short) 1. queryForFirst
        // returns null when no row is flagged, and only one row when several are.
        queryBuilder.where().eq("isCurrentLoginAccount", (short) 1);
        return queryBuilder.queryForFirst();
    }

    public int deleteAccountById(long userId) throws SQLException {
        DeleteBuilder<Account, Long> deleteBuilder = dao.deleteBuilder();
        // Deletes every row with this userId and returns how many went, or 0 when none matched.
        deleteBuilder.where().eq("userId", userId);
        int affected = deleteBuilder.delete();
        return affected;
    }

    public int insertAccount(Account account) {
        return dao.create(account);
    }

    /**
     * Sets the current flag to 0 on every other row that still has it, and leaves the given
     * account's own row untouched. For example, with A(1), B(1) and C(0) and C passed in, A and B
     * become 0 and the result is 2.
     */
    public int clearCurrentLoginFlag(Account otherAccount) throws SQLException {
        Where<Account, Long> where = null;
        UpdateBuilder<Account, Long> updateBuilder = dao.updateBuilder();
        updateBuilder.updateColumnValue("isCurrentLoginAccount", (short)0);
        where = updateBuilder.where();
        where.ne("userId", otherAccount.getUserId());
        where.and();
        where.eq("isCurrentLoginAccount", (short)1);
        return updateBuilder.update();
    }

    public List<Account> listAccounts(Context context) throws SQLException {
        QueryBuilder<Account, Long> queryBuilder = dao.queryBuilder();
        Where<Account, Long> where = queryBuilder.where();
        where.ne("platform", (short) -1);
        queryBuilder.orderBy("id", false);
        return queryBuilder.query();
    }

    public Account findAccountById(Context context, long userId) throws SQLException {
        // The search runs over the filtered list in memory, so an account whose platform is -1 is
        // never found here, even when its row exists.
        List<Account> list = listAccounts(context);
        if (list == null || list.isEmpty()) {
            return null;
        }
        Iterator<Account> iter = list.iterator();
        while (iter.hasNext()) {
            Account account = (Account) iter.next();
            if (account.getUserId() == userId) {
                return account;
            }
        }
        return null;
    }

    public Account findLastLoginAccount(Context context) throws SQLException {
        QueryBuilder<Account, Long> queryBuilder = dao.queryBuilder();
        Where<Account, Long> where = queryBuilder.where();
        where.eq("isCurrentLoginAccount", (short)0).and().eq("isLastLoginAccount", (short)1);
        // Only when the preference is false (its default is true) are platform -1 accounts
        // excluded as well.
        if(!PreferenceManager.getInstance().getBoolean(context, "is_temp_account_show", true)){
            where.and();
            where.ne("platform", (short) -1);
        }
        return queryBuilder.queryForFirst();
    }

    public int setCurrentLoginFlag(Account account, short currentLoginFlag) throws SQLException {
        UpdateBuilder<Account, Long> updateBuilder = dao.updateBuilder();
        updateBuilder.updateColumnValue("isCurrentLoginAccount", currentLoginFlag);
        updateBuilder.where().eq("userId", account.getUserId());
        return updateBuilder.update();
    }

    /**
     * Marks the given account 1 and then every other row 0, so at most one userId ends up flagged.
     * The count returned is from the first update only, so 0 means the account had no row, though
     * the others were still cleared.
     */
    public int setLastLoginFlag(Account account) throws SQLException {
        UpdateBuilder<Account, Long> updateBuilder1 = dao.updateBuilder();
        updateBuilder1.updateColumnValue("isLastLoginAccount", (short) 1);
        updateBuilder1.where().eq("userId", account.getUserId());
        int affected = updateBuilder1.update();
        UpdateBuilder<Account, Long> updateBuilder2 = dao.updateBuilder();
        updateBuilder2.updateColumnValue("isLastLoginAccount", (short) 0);
        updateBuilder2.where().ne("userId", account.getUserId());
        updateBuilder2.update();
        return affected;
    }

    /**
     * This and the following single-column updates return the number of rows changed, which is 0
     * when no row has that userId.
     */
    public int updateNickName(long userId, String nick) throws SQLException {
        UpdateBuilder<Account, Long> builder = dao.updateBuilder();
        builder.updateColumnValue("nick", nick);
        builder.where().eq("userId", userId);
        return builder.update();
    }

    public int updateAvatar(long userId, String avatar) throws SQLException {
        UpdateBuilder<Account, Long> updateBuilder = dao.updateBuilder();
        updateBuilder.updateColumnValue("avatar", avatar);
        updateBuilder.where().eq("userId", userId);
        return updateBuilder.update();
    }

    public int updatePhone(Account account) throws SQLException {
        UpdateBuilder<Account, Long> builder = dao.updateBuilder();
        builder.updateColumnValue("phone", account.getPhone());
        builder.where().eq("userId", account.getUserId());
        return builder.update();
    }

    public int updateEmail(Account account) throws SQLException {
        UpdateBuilder<Account, Long> builder = dao.updateBuilder();
        builder.updateColumnValue("email", account.getEmail());
        builder.where().eq("userId", account.getUserId());
        return builder.update();
    }

    public int updateToken(long userId, String token) throws SQLException {
        UpdateBuilder<Account, Long> updateBuilder = dao.updateBuilder();
        updateBuilder.updateColumnValue("token", token);
        updateBuilder.where().eq("userId", userId);
        return updateBuilder.update();
    }
}

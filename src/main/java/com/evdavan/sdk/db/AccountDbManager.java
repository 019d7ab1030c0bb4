/*
 * A process-wide singleton that returns booleans, entities or lists for account storage, logging
 * any SQLException and returning false or null instead of throwing. Each public method first calls
 * openDatabase, which builds the AccountDBHelper once, holds it only through a weak reference, and
 * rebuilds the AccountDao and fetches the writable database on every call. Multi-step changes run
 * inside a SQLiteDatabase transaction. The last logged-out user id is saved in PreferenceManager
 * so that getLastLoginAccount can look it up directly.
 */
package com.evdavan.sdk.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.manager.PreferenceManager;

import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.util.List;

public class AccountDbManager {
    private static final String TAG = "AccountDBManager";

    private Context context;

    private SQLiteDatabase database;
    private WeakReference<AccountDBHelper> helperRef;
    private AccountDao dao;

    private static AccountDbManager instance;

    /**
     * Every call stores the context passed in, so the most recent caller's context replaces the
     * one before it.
     */
    public static synchronized AccountDbManager getInstance(Context context) {
        if (instance == null) {
            instance = new AccountDbManager();
        }
        instance.attachContext(context);
        return instance;
    }

    private void attachContext(Context context) {
        // Keeping the application context stops the singleton from holding on to an Activity.
        this.context = context.getApplicationContext();
    }

    private synchronized void openDatabase() throws SQLException {
        if (helperRef == null) {
            AccountDBHelper helper = new AccountDBHelper(context);
            helperRef = new WeakReference<>(helper);
        }
        // If the weak reference has been cleared, no new helper is made, and database and dao keep
        // the values set by the previous call.
        AccountDBHelper helper = helperRef.get();
        if (helper != null) {
            database = helper.getWritableDatabase();
            dao = new AccountDao(helper);
        }
    }

    // The database is left open between operations.
    private synchronized void closeDatabase() {
    }

    public synchronized Account getCurrentLoginAccount() {
        try {
            openDatabase();
            return dao.findCurrentLoginAccount();
        } catch (SQLException e) {
            Log.e(TAG, "error when getCurrentLoginAccount : " + e.getMessage());
        } finally {
            closeDatabase();
        }
        return null;
    }

    public boolean clearToken(Account account) {
        boolean success = false;
        try {
            openDatabase();
            // The token is overwritten with an empty string. The result is true only when a row
            // for that userId changed.
            if (dao.updateToken(account.getUserId(), "") > 0) {
                success = true;
            }
        } catch (SQLException e) {
            Log.e(TAG, "error when setTokenError : " + e.getMessage());
        } finally {
            closeDatabase();
        }
        return success;
    }

    public boolean logoutAccount(Account logoutAccount) {
        boolean success = false;
        if (logoutAccount == null) {
            return success;
        }
        // Existing rows for the user are removed first, and the delete result is ignored.
        // updateAccount then inserts the passed object, so stored values are replaced by its
        // fields, and an account with no earlier row is simply inserted.
        deleteAccount(logoutAccount.getUserId());
        success = updateAccount(logoutAccount);
        return success;
    }

    public boolean updateAccount(Account account) {
        boolean success = false;
        if (account == null) {
            return success;
        }
        try {
            openDatabase();
            // The insert and the flag clearing commit together or not at all.
            database.beginTransaction();
            int affected = dao.insertAccount(account);
            // Returning here skips setTransactionSuccessful, so the finally block ends the
            // transaction and the insert is rolled back.
            if (affected <= 0) {
                success = false;
                return success;
            }
            dao.clearCurrentLoginFlag(account);
            database.setTransactionSuccessful();
            success = true;
        } catch (SQLException e) {
            Log.e(TAG, "error when updateAccount : " + e.getMessage());
        } finally {
            // endTransaction runs only when a transaction is open, because an exception before
            // beginTransaction leaves none to end.
            if (database != null && database.inTransaction()) {
                database.endTransaction();
            }
            closeDatabase();
        }
        return success;
    }

    public boolean deleteAccount(long userId) {
        boolean success = false;
        try {
            openDatabase();
            if (dao.deleteAccountById(userId) > 0) {
                success = true;
            }
        } catch (SQLException e) {
            Log.e(TAG, "error when deleteAccount : " + e.getMessage());
        } finally {
            closeDatabase();
        }
        return success;
    }

    public synchronized List<Account> getAccountList() {
        try {
            openDatabase();
            return dao.listAccounts(context);
        } catch (SQLException e) {
            Log.e(TAG, "error when getAccountList : " + e.getMessage());
        } finally {
            closeDatabase();
        }
        return null;
    }

    public Account getLastLoginAccount() {
        try {
            openDatabase();
            long userId = PreferenceManager.getInstance().getLastLoginUserId(context);
            // A saved id of 0 means no id was stored, so the lookup falls back to the flag
            // columns. Otherwise the id is found through the filtered list, so an account whose
            // platform is -1 yields null.
            if (userId == 0) {
                return dao.findLastLoginAccount(context);
            }else {
                return dao.findAccountById(context, userId);
            }
        } catch (SQLException e) {
            Log.e(TAG, "error when getLastLoginAccount : " + e.getMessage());
        } finally {
            closeDatabase();
        }
        return null;
    }

    public Account getAccountById(long userId){
        try {
            openDatabase();
            return dao.findAccountById(context, userId);
        } catch (SQLException e) {
            Log.e(TAG, "error when getLastLoginAccount : " + e.getMessage());
        } finally {
            closeDatabase();
        }
        return null;
    }

    /**
     * Three steps run in order: clear the current flag, mark the account as last login, then save
     * its id in preferences. Each step runs only if the one before it changed a row.
     */
    public boolean setAccountLogout(Account logoutAccount) {
        boolean success = false;
        if (logoutAccount == null) {
            return success;
        }
        try {
            openDatabase();
            database.beginTransaction();
            success = dao.setCurrentLoginFlag(logoutAccount, (short)0) > 0;
            if (success) {
                success = dao.setLastLoginFlag(logoutAccount) > 0;
                if (success) {
                    PreferenceManager.getInstance().saveLastLoginUserId(context,logoutAccount.getUserId());
                }
            }
            // The transaction is marked successful whenever no exception occurred. If
            // setLastLoginFlag changes nothing, the cleared current flag still commits while the
            // method returns false.
            database.setTransactionSuccessful();
        } catch (SQLException e) {
            Log.e(TAG, "error when setAccountLogout : " + e.getMessage());
            success = false;
        } finally {
            if (database != null && database.inTransaction()) {
                database.endTransaction();
            }
            closeDatabase();
        }
        return success;
    }

    public boolean updateNickName(long userId, String nick) {
        boolean success = false;
        try {
            openDatabase();
            // This and the update wrappers below return true only when at least one row changed.
            if (dao.updateNickName(userId, nick) > 0) {
                success = true;
            }
        } catch (SQLException e) {
            Log.e(TAG, "error when updateNickName : " + e.getMessage());
        } finally {
            closeDatabase();
        }
        return success;
    }

    public boolean updateAvatar(long userId, String avatar) {
        boolean success = false;
        try {
            openDatabase();
            if (dao.updateAvatar(userId, avatar) > 0) {
                success = true;
            }
        } catch (SQLException e) {
            Log.e(TAG, "error when updateAvatar : " + e.getMessage());
        } finally {
            closeDatabase();
        }
        return success;
    }

    public boolean updatePhone(Account account) {
        boolean success = false;
        try {
            openDatabase();
            if (dao.updatePhone(account) > 0) {
                success = true;
            }
        } catch (SQLException e) {
            Log.e(TAG, "error when updatePhone : " + e.getMessage());
        } finally {
            closeDatabase();
        }
        return success;
    }

    public boolean updateEmail(Account account) {
        boolean success = false;
        try {
            openDatabase();
            if (dao.updateEmail(account) > 0) {
                success = true;
            }
        } catch (SQLException e) {
            Log.e(TAG, "error when updateEmail : " + e.getMessage());
        } finally {
            closeDatabase();
        }
        return success;
    }



}

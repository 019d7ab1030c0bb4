/*
 * Keeps account state for the SDK in one process-wide instance. The current account is written
 * both to the main handler from CorePlatform and to AccountDbManager. Two listener lists are fired
 * only when a caller invokes the matching notify method. saveAccount and removeAccount update the
 * in-memory account before the database, while getCurrentAccount reads back from the database
 * alone. Static helpers check nickname and avatar input, shorten contact fields and test result
 * codes against a fixed set.
 */
package com.evdavan.sdk.manager;

import android.content.Context;

import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.common.CommonHelper;
import com.evdavan.sdk.db.AccountDbManager;
import com.evdavan.sdk.util.ArrayUtils;
import com.evdavan.sdk.util.Logger;
import com.evdavan.sdk.util.ResourceUtils;
import android.text.TextUtils;
import com.evdavan.sdk.util.ToastUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class AccountManager {

    private static final AccountManager instance = new AccountManager();

    /**
     * The result codes isValidCode accepts, matched exactly against these six values.
     */
    private static final int[] VALID_CODES = {-1, 0, 1, 2, 13, 93};

    /**
     * Kept in registration order; the add methods drop nulls and duplicates, so each observer
     * appears at most once.
     */
    private List<AccountObserver> accountObservers = new ArrayList<AccountObserver>();

    private List<AccountRefreshListener> refreshListeners = new ArrayList<AccountManager.AccountRefreshListener>();

    public interface AccountRefreshListener {
        void onRefresh();
    }

    public interface AccountObserver {
        void onAccountChanged(Account account);
    }

    private AccountManager() {

    }

    public static AccountManager getInstance() {
        return instance;
    }

    /**
     * 保存账号
     */
    public void saveAccount(Context context, Account account) {
        // The flag is set to 1 on the caller's object before it is handed on, so both the main
        // handler and AccountDbManager.logoutAccount receive it already marked.
        account.setIsCurrentLoginAccount((short) 1);
        CorePlatform.getMainHandler().setAccount(account);
        AccountDbManager.getInstance(context).logoutAccount(account);
    }

    /**
     * 清除token
     */
    public void removeAccount(Context context, Account account) {
        if (account != null) {
            // The token is emptied on the caller's own object, so the same instance given to the
            // main handler and to clearToken carries the empty token.
            account.setToken("");
            Account currentAccount = CorePlatform.getMainHandler().getAccount(context);
            // The in-memory account is replaced only when it belongs to the same user id; clearing
            // another stored account, or having no current account, leaves the main handler
            // untouched.
            if (currentAccount != null && account.getUserId() == currentAccount.getUserId()) {
                CorePlatform.getMainHandler().setAccount(account);
            }
            AccountDbManager.getInstance(context).clearToken(account);
        }
    }

    /**
     * 删除账号
     */
    public void deleteAccount(Context context, long userId) {
        AccountDbManager.getInstance(context).deleteAccount(userId);
    }

    public Account getCurrentAccount(Context context) {
        // Reads from the database, not from the main handler that saveAccount and removeAccount
        // also update.
        return AccountDbManager.getInstance(context).getLastLoginAccount();
    }

    public void addAccountObserver(AccountObserver accountObserver) {
        if (accountObserver != null && !accountObservers.contains(accountObserver)) {
            accountObservers.add(accountObserver);
        }
    }

    public void removeAccountObserver(AccountObserver accountObserver) {
        if (accountObserver != null && accountObservers.contains(accountObserver)) {
            accountObservers.remove(accountObserver);
        }
    }

    public void notifyAccountObservers(Account account) {
        // Observers run in registration order on the caller's thread; adding or removing an
        // observer from inside onAccountChanged changes the ArrayList mid-iteration and makes its
        // iterator throw ConcurrentModificationException.
        for (AccountObserver observer : accountObservers) {
            observer.onAccountChanged(account);
        }
    }

    public void addRefreshListener(AccountRefreshListener refreshListener) {
        if (refreshListener != null && !refreshListeners.contains(refreshListener)) {
            refreshListeners.add(refreshListener);
        }
    }

    public void removeRefreshListener(AccountRefreshListener refreshListener) {
        if (refreshListener != null && refreshListeners.contains(refreshListener)) {
            refreshListeners.remove(refreshListener);
        }
    }

    public void notifyRefresh() {
        for (AccountRefreshListener listener : refreshListeners) {
            listener.onRefresh();
        }
    }


    /**
     * Returns true only when currentNick is non-empty, differs from newNick and encodes to 4 to 16
     * GBK bytes; each rejection shows a toast and returns false. For example "abcd" is 4 bytes and
     * passes, "abc" is 3 and fails. If GBK is unsupported the exception is printed and the name is
     * accepted.
     */
    public static boolean checkNickname(Context activity, String currentNick,
            String newNick) {
        boolean isLegal = false;
        if (TextUtils.isEmpty(currentNick)) {
            ToastUtil.show(activity, ResourceUtils.getString(activity, "lib_tips_nickname_not_empty"));
        } else if (currentNick.equals(newNick)) {
            ToastUtil.show(activity,
                    ResourceUtils.getString(activity, "lib_tips_nickname_duplicate"));
        } else {
            try {
                // Counts GBK bytes rather than characters, so a Chinese character counts as two
                // and an ASCII character as one.
                if (currentNick.getBytes("GBK").length < 4
                        || currentNick.getBytes("GBK").length > 16) {
                    ToastUtil.show(activity, CommonHelper.getString(activity, "lib_modify_nick_error"));
                    return isLegal;
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            isLegal = true;
        }

        return isLegal;
    }

    /**
     * 头像文件检查
     */
    public static boolean checkAvatarFile(String localFilePath) {
        String tag = AccountManager.class.getSimpleName();
        boolean result = true;
        if (TextUtils.isEmpty(localFilePath)) {
            Logger.logWarn(tag, "avatarPath is null");
            result = false;
        } else {
            File file = new File(localFilePath);
            if (file.exists()) {
                long size = file.length();

                Logger.logInfo(tag, "avatar file length is " + size);

                // Only sizes above 1,048,576 bytes fail; a file of exactly that size passes.
                if (size > 1024 * 1024) {  // 大于 1MB
                    result = false;
                }
            } else {
                Logger.logWarn(tag, "avatar file not exists");
                result = false;
            }
        }
        return result;
    }

    /**
     * Changes and returns the same object: email is cleared, and phone and showContactInfo keep
     * only their last four characters, so "abcdefg" becomes "defg". Values of four characters or
     * fewer stay as they are. A null account comes back as null.
     */
    public static Account trimAccountInfo(Account account) {
        if (account != null) {
            account.setEmail("");
            if (!TextUtils.isEmpty(account.getPhone())) {
                String temp = account.getPhone();
                if (temp.length() > 4) {
                    temp = temp.substring(temp.length() - 4);
                    account.setPhone(temp);
                }
            }
            if (!TextUtils.isEmpty(account.getShowContactInfo())) {
                String temp = account.getShowContactInfo();
                if (temp.length() > 4) {
                    temp = temp.substring(temp.length() - 4);
                    account.setShowContactInfo(temp);
                }
            }
            // Runs after trimming, so an empty phone is filled with the already shortened contact
            // info.
            if (TextUtils.isEmpty(account.getPhone())
                    && !TextUtils.isEmpty(account.getShowContactInfo())) {
                account.setPhone(account.getShowContactInfo());
            }
        }

        return account;
    }

    public static boolean isValidCode(int errorCode) {
        return ArrayUtils.contains(VALID_CODES, errorCode);
    }
}

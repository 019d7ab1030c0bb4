/*
 * Runs real-name certification for the account already signed in. showIdentification builds a
 * login session from the stored account, installs a result listener on BeforeLoginCheckManager and
 * opens ActivityRealName. On success the listener clears that session and itself, saves the
 * returned account, closes the login screens and notifies the identification listeners registered
 * on LoginManager. The session and the result listener live in shared singletons; after a failed
 * result only a message is shown and both stay set.
 */
package com.evdavan.sdk.ui;

import android.content.Context;

import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.sdk.ResponseCode;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.LoginSession;
import com.evdavan.sdk.bean.NetworkResult;
import com.evdavan.sdk.common.CommonHelper;
import com.evdavan.sdk.manager.AccountManager;
import com.evdavan.sdk.manager.BeforeLoginCheckManager;
import com.evdavan.sdk.manager.LoginManager;
import com.evdavan.sdk.ui.login.ActivityRealName;
import com.evdavan.sdk.util.ToastUtil;

/**
 * Real-name certification of the logged-in account, asked for by the game: it opens the real-name
 * form for the current account and, once the server accepts it, saves the account and tells the
 * game's identification listeners.
 */
public class IdentificationManager {

    /**
     * Created eagerly; the instance holds no state of its own, only the calls into the other
     * managers.
     */
    private static final IdentificationManager INSTANCE = new IdentificationManager();

    private IdentificationManager() {
    }

    public static IdentificationManager getInstance() {
        return INSTANCE;
    }

    /**
     * Uses the context and the account that CorePlatform holds; without them nothing opens.
     */
    public void showIdentification() {
        // Both the context and the account come from the main handler; a null from either returns
        // at once with no callback to the game.
        final Context context = CorePlatform.getMainHandler().getContext();
        if (context == null) {
            return;
        }
        Account account = CorePlatform.getMainHandler().getAccount(context);
        if (account == null) {
            return;
        }
        LoginSession session = new LoginSession(account.getUserId(), account.getToken(), account.isOversea());
        session.setLoginType(CommonHelper.gameTag);
        // Set before the real-name page opens, so the session for this account is in place when
        // the form is submitted.
        LoginManager.getInstance().setLoginInfo(session);
        BeforeLoginCheckManager.getInstance().setResultListener(new BeforeLoginCheckManager.LoginResultListener() {
            @Override
            public void onLoginSuccess(Account result) {
                // Cleared first so later login flows do not reach this listener, and the temporary
                // session is dropped before the account is saved.
                BeforeLoginCheckManager.getInstance().setResultListener(null);
                LoginManager.getInstance().setLoginInfo(null);
                AccountManager.getInstance().saveAccount(context, result);
                ActivityStackManager.getInstance().finishLoginActivities();
                notifyFinished(context);
            }

            @Override
            public void onLoginResult(NetworkResult<Account> result) {
                // Only the server's message is shown; nothing is cleared, so the form can be
                // submitted again.
                if (result != null && result.getMessage() != null) {
                    ToastUtil.show(context, result.getMessage());
                }
            }
        });
        ActivityRealName.start(context, true, false);
    }

    private void notifyFinished(Context context) {
        // Each listener kind is told only if one is registered.
        EvdavanPlatform.OnIdentificationListener listener = LoginManager.getInstance().getIdentificationListener();
        if (listener != null) {
            listener.identificationFinished();
        }
        EvdavanPlatform.OnIdentificationStateListener stateListener =
                LoginManager.getInstance().getIdentificationStateListener();
        if (stateListener != null) {
            // Success or fail comes from whether the platform now reports the account as
            // identified, not from onLoginSuccess having fired.
            stateListener.onIdentificationFinished(EvdavanPlatform.getInstance().isHasIdentification(context)
                    ? ResponseCode.PLATFORM_IDENTIFICATION_SUCCESS : ResponseCode.PLATFORM_IDENTIFICATION_FAIL);
        }
    }
}

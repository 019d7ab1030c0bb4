/*
 * Keeps the account, session, token and config state that the pay flow shares. Account info is
 * loaded lazily from AccountInfoStorage the first time a getter or setter needs it, and each
 * account setter writes the whole record back. The session and token holders are created on their
 * first set. Logout drops the session, clears PayCache and then calls the saved logout listener.
 */
package com.evdavan.pay;

import android.content.Context;

import com.evdavan.pay.bean.PayConfig;

public abstract class BasePayManager {
    /**
     * The application context is kept rather than the one passed in, so this long-lived object
     * holds no reference to an Activity.
     */
    private Context appContext;
    private AccountInfo store;
    private LogoutListener logoutListener;
    private Session session;
    private TokenHolder tokenStore;
    private boolean initialized;

    protected BasePayManager(Context context) {
        initContext(context);
    }

    protected void initContext(Context context) {
        appContext = context.getApplicationContext();
    }

    public void setStore(AccountInfo store) {
        this.store = store;
    }

    /**
     * Returns false only when no store was set and AccountInfoStorage.load gives null. The field
     * then stays null, so the next call tries loading again.
     */
    private boolean ensureStore() {
        boolean ret = true;

        if (store == null) {
            store = AccountInfoStorage.load(appContext);
            if (store == null) {
                ret = false;
            }
        }

        return ret;
    }

    /**
     * Changes one flag, then saves the whole account record, so the change persists only when a
     * store could be loaded.
     */
    public void setAutoRetry(boolean autoRetry) {
        if (ensureStore()) {
            store.setAutoRetry(autoRetry);
            AccountInfoStorage.save(appContext, store);
        }
    }

    /**
     * With no stored account, the getters below fall back to false, 0 or "" instead of failing.
     */
    public boolean isLoggedIn() {
        return ensureStore() ? store.isLoggedIn() : false;
    }

    public void setTempAccount(boolean tempAccount) {
        if (ensureStore()) {
            store.setTempAccount(tempAccount);
            AccountInfoStorage.save(appContext, store);
        }
    }

    public int getUid() {
        return !ensureStore() ? 0 : store.getUid();
    }

    public String getUserName() {
        return !ensureStore() ? "" : store.getUserName();
    }

    public int getLoginType() {
        return !ensureStore() ? 0 : store.getLoginType();
    }

    public void startPay(Context context, Order order, Session payUser, LogoutListener logoutListener,
                         ResultListener resultListener) {

    }

    public interface LogoutListener {
        void onLogout();
    }

    public interface ResultListener {
        void onResult(int result);
    }

    /**
     * The Session object is reused across calls, so only its id and token are overwritten. A null
     * listener keeps the one set earlier.
     */
    public void setSession(long sessionId, String sessionToken, LogoutListener logoutListener) {
        if (session == null) {
            session = new Session();
        }
        session.setId(sessionId);
        session.setToken(sessionToken);
        if (logoutListener != null) {
            this.logoutListener = logoutListener;
        }
    }

    public Session getSession() {
        return session;
    }

    public long getSessionId() {
        return session == null ? 0 : session.getId();
    }

    /**
     * The session is cleared before the listener runs, so inside onLogout getSession() is null and
     * getSessionId() is 0.
     */
    public void logout() {
        session = null;
        PayCache.getInstance().clear();
        if (logoutListener != null) {
            logoutListener.onLogout();
        }
    }

    public void setToken(String token) {
        if (tokenStore == null) {
            tokenStore = new TokenHolder();
        }
        tokenStore.setToken(token);
    }

    public String getToken() {
        // Returns "" until setToken has been called once.
        return tokenStore != null ? tokenStore.getToken() : "";
    }

    /**
     * Sets the same flag that isInitialized returns.
     */
    public void setQRCodePayMode(boolean initialized) {
        this.initialized = initialized;
    }

    public boolean isInitialized() {
        return initialized;
    }

    private PayConfig config;
    private String payConfig;

    public void setConfig(PayConfig config) {
        this.config = config;
    }

    public PayConfig getConfig() {
        return config;
    }

    /**
     * The server's pay settings from the init config, kept for the pay session.
     */
    public void setPayConfig(String payConfig) {
        this.payConfig = payConfig;
    }
}

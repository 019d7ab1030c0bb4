package com.brimemex.onesdk.onesdkcore.onesdk;

/**
 * The callbacks of the OneSDK API. The game (Unity) implements them by name, so the names stay as they are.
 */
public interface IOneSDKAPICallback {

    interface IInitCallback {
        void onInitSucceed();

        void onInitFailed(String msg);
    }

    interface ILoginCallback {
        void onLoginSucceed(String userId, String token);

        void onLoginFailed(String msg);

        void onLoginCancelled();
    }

    interface ILogoutCallback {
        void onLogoutSucceed();

        void onLogoutFailed(String msg);
    }

    interface IPayCallback {
        void onPaySucceed(String orderId);

        void onPayFailed(String orderId, String msg);

        void onPayCancelled(String orderId);

        void onPayUnkown(String orderId, String msg);
    }

    interface ICompleteCallback {
        void onComplete();
    }

    interface IExitCallback {
        void onGameHasExitView();

        void onChannelHasExitView();
    }
}

/*
 * Builds the game's OneSDK callbacks for init, login, logout and pay. Each callback appends a line
 * naming the event and its arguments to the list it was built with. A test can then compare that
 * list with the expected order of answers.
 */
package com.brimemex.onesdk.onesdkcore.framework;

import com.brimemex.onesdk.onesdkcore.onesdk.IOneSDKAPICallback;

import java.util.List;

/** The game's side of the OneSDK calls: each callback records what it was told into the given list. */
public class GameCallbacks {
    /**
     * The list is shared, so all callbacks of one test write into one history.
     */
    public static IOneSDKAPICallback.IInitCallback init(final List<String> game) {
        return new IOneSDKAPICallback.IInitCallback() {
            public void onInitSucceed() {
                game.add("initSucceed");
            }

            public void onInitFailed(String msg) {
                // The message follows a space, giving entries such as initFailed no channel.
                game.add("initFailed " + msg);
            }
        };
    }

    public static IOneSDKAPICallback.ILoginCallback login(final List<String> game) {
        return new IOneSDKAPICallback.ILoginCallback() {
            public void onLoginSucceed(String userId, String token) {
                // Records both the user id and the token, so a test can compare them with the
                // bridge's getters.
                game.add("loginSucceed " + userId + " " + token);
            }

            public void onLoginFailed(String msg) {
                game.add("loginFailed " + msg);
            }

            public void onLoginCancelled() {
                game.add("loginCancelled");
            }
        };
    }

    public static IOneSDKAPICallback.ILogoutCallback logout(final List<String> game) {
        return new IOneSDKAPICallback.ILogoutCallback() {
            public void onLogoutSucceed() {
                game.add("logoutSucceed");
            }

            public void onLogoutFailed(String msg) {
                game.add("logoutFailed " + msg);
            }
        };
    }

    public static IOneSDKAPICallback.IPayCallback pay(final List<String> game) {
        return new IOneSDKAPICallback.IPayCallback() {
            public void onPaySucceed(String orderId) {
                game.add("paySucceed " + orderId);
            }

            public void onPayFailed(String orderId, String msg) {
                // A null order id is concatenated as the text null, as in payFailed null no
                // channel.
                game.add("payFailed " + orderId + " " + msg);
            }

            public void onPayCancelled(String orderId) {
                game.add("payCancelled " + orderId);
            }

            public void onPayUnkown(String orderId, String msg) {
                // Recorded under the name payUnknown.
                game.add("payUnknown " + orderId + " " + msg);
            }
        };
    }
}

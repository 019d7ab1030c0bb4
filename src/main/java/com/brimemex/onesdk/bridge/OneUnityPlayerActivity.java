/*
 * Hosts the Unity player and wires the OneSDK into it. onCreate builds one OneSDKInitConfig and
 * starts SDK init with its app id and key. When init succeeds, it reports the result to
 * SyncInitManager, configures OneFunctionSDK from the same config, and hides the float view on one
 * channel. Each lifecycle, window, state, intent, result and touch callback first runs the Unity
 * base behavior, then forwards the same arguments to the SDK; onStart and onStop also notify
 * OneFunctionSDK. The back key is handed to the SDK, whose exit callbacks are relayed to Unity as
 * messages.
 */
package com.brimemex.onesdk.bridge;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.brimemex.onefunction.open.OneFunctionSDK;
import com.brimemex.onefunction.open.config.FunExtensionConfig;
import com.brimemex.onefunction.open.config.FunFatigueConfig;
import com.brimemex.onefunction.open.config.FunctionConfig;
import com.brimemex.onesdk.bridge.manager.SyncInitManager;
import com.brimemex.onesdk.bridge.onecore.OneSDKAPIBridge;
import com.brimemex.onesdk.bridge.utils.OneBridgeLog;
import com.brimemex.onesdk.onesdkcore.config.OneSDKInitConfig;
import com.brimemex.onesdk.onesdkcore.onesdk.IOneSDKAPICallback;
import com.brimemex.onesdk.onesdkcore.onesdk.OneSDKManagerAPI;
import com.unity3d.player.UnityPlayerActivity;

public class OneUnityPlayerActivity extends UnityPlayerActivity {

    @Override
    protected void onCreate(Bundle bundle) {

        // call UnityPlayerActivity.onCreate()
        super.onCreate(bundle);

        // One config instance supplies the debug flag, app id and app key both for SDK init and,
        // later, for initFunctionSDK, so both SDKs get the same credentials.
        final OneSDKInitConfig oneSDKInitConfig = new OneSDKInitConfig();

        // Binds the SDK to this activity; this must come before the first getOneSDKAPI() call
        // below.
        OneSDKManagerAPI.INSTANCE.initOneSDKAPI(this);
        // Debug mode is set before onesdkInit, so it is already in effect when init runs.
        OneSDKManagerAPI.INSTANCE.getOneSDKAPI().onesdkSetDebug(oneSDKInitConfig.isDebug());

        OneBridgeLog.d("OneUnityPlayerActivity Init Start ");
        // The app key is printed as a fixed mask, so only the debug flag and app id reach the log.
        OneBridgeLog.d(String.format("%s : isDebug = %s, appId = %s, appKey = %s", "config", oneSDKInitConfig.isDebug(), oneSDKInitConfig.getOneAppID(), "***"));

        // Init reports back through callbacks. The login and logout callbacks passed here have
        // empty bodies, so this class does not act on results of those flows.
        OneSDKManagerAPI.INSTANCE.getOneSDKAPI().onesdkInit(oneSDKInitConfig.getOneAppID(), oneSDKInitConfig.getOneAppKey(), new IOneSDKAPICallback.IInitCallback() {
            @Override
            public void onInitSucceed() {
                OneBridgeLog.d("OneUnityPlayerActivity InitSucceed");
                // The success result goes to SyncInitManager, which also handles init requests
                // from OneSDKAPIBridge.onesdkInit; an empty string is the message on success.
                SyncInitManager.getInstance().handleInitResponse(true, "");
                // OneFunctionSDK is configured only after the core SDK reports success; on failure
                // this class never configures it.
                initFunctionSDK(oneSDKInitConfig);
                hideFloatView();
            }

            @Override
            public void onInitFailed(String msg) {
                OneBridgeLog.d("OneUnityPlayerActivity InitFailed: msg = " + msg);
                // The failure message is passed through unchanged, so the side waiting on
                // SyncInitManager receives the reason.
                SyncInitManager.getInstance().handleInitResponse(false, msg);
            }
        }, new IOneSDKAPICallback.ILoginCallback() {
            @Override
            public void onLoginSucceed(String userID, String token) {

            }

            @Override
            public void onLoginFailed(String msg) {

            }

            @Override
            public void onLoginCancelled() {

            }
        }, new IOneSDKAPICallback.ILogoutCallback() {
            @Override
            public void onLogoutSucceed() {

            }

            @Override
            public void onLogoutFailed(String msg) {

            }
        });

        // The SDK's own onCreate receives the same saved-state bundle; it runs right after
        // onesdkInit has been called, not after init has succeeded.
        OneSDKManagerAPI.INSTANCE.getOneSDKAPI().onCreate(bundle, new IOneSDKAPICallback.ICompleteCallback() {
            @Override
            public void onComplete() {

            }
        });

    }

    /**
     * Builds the function SDK configuration from the same app id and key, with fatigue toasts
     * turned off and a default extension config.
     */
    private void initFunctionSDK(OneSDKInitConfig oneSDKInitConfig) {
        OneFunctionSDK.initConfig(OneUnityPlayerActivity.this, FunctionConfig.newBuilder()
                .setAppId(oneSDKInitConfig.getOneAppID())
                .setAppKey(oneSDKInitConfig.getOneAppKey())
                .setFatigueConfig(FunFatigueConfig.newBuilder().setHasToast(false).build())
                .setExtensionConfig(FunExtensionConfig.newBuilder().build())
                .build());
    }

    @Override
    protected void onStart() {
        // Here and in the forwarding methods below, the Unity base behavior runs first, then the
        // SDK hook with a no-op completion callback.
        super.onStart();
        // OneFunctionSDK is notified only on start and stop, not on the other events forwarded in
        // this class.
        OneFunctionSDK.onStart();
        OneSDKManagerAPI.INSTANCE.getOneSDKAPI().onStart(new IOneSDKAPICallback.ICompleteCallback() {
            @Override
            public void onComplete() {

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        OneSDKManagerAPI.INSTANCE.getOneSDKAPI().onResume(new IOneSDKAPICallback.ICompleteCallback() {
            @Override
            public void onComplete() {

            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        OneSDKManagerAPI.INSTANCE.getOneSDKAPI().onPause(new IOneSDKAPICallback.ICompleteCallback() {
            @Override
            public void onComplete() {

            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        OneFunctionSDK.onStop();
        OneSDKManagerAPI.INSTANCE.getOneSDKAPI().onStop(new IOneSDKAPICallback.ICompleteCallback() {
            @Override
            public void onComplete() {

            }
        });
    }

    @Override
    protected void onDestroy() {
        // The base class is torn down before the SDK is told about the destroy.
        super.onDestroy();

        OneSDKManagerAPI.INSTANCE.getOneSDKAPI().onDestroy(new IOneSDKAPICallback.ICompleteCallback() {
            @Override
            public void onComplete() {

            }
        });
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        OneSDKManagerAPI.INSTANCE.getOneSDKAPI().onRestart(new IOneSDKAPICallback.ICompleteCallback() {
            @Override
            public void onComplete() {

            }
        });
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Window attach and detach are forwarded the same way, after the base call.
        OneSDKManagerAPI.INSTANCE.getOneSDKAPI().onAttachedToWindow(new IOneSDKAPICallback.ICompleteCallback() {
            @Override
            public void onComplete() {

            }
        });
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        OneSDKManagerAPI.INSTANCE.getOneSDKAPI().onDetachedFromWindow(new IOneSDKAPICallback.ICompleteCallback() {
            @Override
            public void onComplete() {

            }
        });

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The SDK receives the same outState after the base class has saved its own state into it.
        OneSDKManagerAPI.INSTANCE.getOneSDKAPI().onSaveInstanceState(outState, new IOneSDKAPICallback.ICompleteCallback() {
            @Override
            public void onComplete() {

            }
        });
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        OneSDKManagerAPI.INSTANCE.getOneSDKAPI().onRestoreInstanceState(savedInstanceState, new IOneSDKAPICallback.ICompleteCallback() {
            @Override
            public void onComplete() {

            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        OneSDKManagerAPI.INSTANCE.getOneSDKAPI().onConfigurationChanged(newConfig, new IOneSDKAPICallback.ICompleteCallback() {
            @Override
            public void onComplete() {

            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        OneSDKManagerAPI.INSTANCE.getOneSDKAPI().onNewIntent(intent, new IOneSDKAPICallback.ICompleteCallback() {
            @Override
            public void onComplete() {

            }
        });

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Only the back key is intercepted. For it, the SDK's return value decides whether the
        // event is consumed, and super.onKeyDown is not reached.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return OneSDKManagerAPI.INSTANCE.getOneSDKAPI().onKeyDown(keyCode, event, new IOneSDKAPICallback.IExitCallback() {
                // The two callbacks tell Unity which side shows the exit UI, the game's own or the
                // channel's; both send an empty payload.
                @Override
                public void onGameHasExitView() {
                    // 返回值：游戏自己返回不需传值
                    OneSDKAPIBridge.sendMsgToUnity("OnGameHasExitView", "");
                }

                @Override
                public void onChannelHasExitView() {
                    // 返回值：渠道退出视图
                    OneSDKAPIBridge.sendMsgToUnity("OnChannelHasExitView", "");
                }
            });
        }

        // Every other key goes to the Unity player unchanged.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Shows a confirm dialog. Choosing exit releases the SDK and sends OnReleaseFinish to Unity
     * once release completes; cancel only dismisses the dialog.
     */
    private void showExitTheAlertDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setMessage("exit game?");

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "exit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                OneSDKManagerAPI.INSTANCE.getOneSDKAPI().onRelease(new IOneSDKAPICallback.ICompleteCallback() {
                    @Override
                    public void onComplete() {
                        OneSDKAPIBridge.sendMsgToUnity("OnReleaseFinish", "");

                    }
                });

            }
        });

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                dialogInterface.dismiss();

            }
        });

        alertDialog.show();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded after the base handler, with the same request code, result code
        // and intent.
        OneSDKManagerAPI.INSTANCE.getOneSDKAPI().onActivityResult(requestCode, resultCode, data, new IOneSDKAPICallback.ICompleteCallback() {
            @Override
            public void onComplete() {

            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The SDK sees every touch before normal dispatch, but the returned value comes only from
        // super.
        OneSDKManagerAPI.INSTANCE.getOneSDKAPI().dispatchTouchEvent(ev, new IOneSDKAPICallback.ICompleteCallback() {
            @Override
            public void onComplete() {

            }
        });

        return super.dispatchTouchEvent(ev);
    }

    private void hideFloatView() {
        // Acts only for channel id 9, and only when the SDK reports the function as supported; the
        // function is then called with null parameters.
        if (OneSDKManagerAPI.INSTANCE.getOneSDKAPIAdvanced().onesdkGetChannelId() == 9) {
            if (OneSDKManagerAPI.INSTANCE.getOneSDKAPIAdvanced().onesdkCommonIsSupportFunction("evdavan_hideFloatView")) {
                OneSDKManagerAPI.INSTANCE.getOneSDKAPIAdvanced().onesdkCommonCallFunction("evdavan_hideFloatView", null);
            }
        }
    }
}

/*
 * Timer task that, when it fires, dismisses a dialog on the UI thread and then rechecks the init
 * result unless config init has failed.
 */
package com.brimemex.onesdk.onesdkcore.framework;

import android.app.Dialog;

import java.util.TimerTask;

class DialogDismissTask extends TimerTask {
    DialogDismissTask(CoreManager manager, Dialog dialog) { this.manager = manager; this.dialog = dialog; }
    @Override
    public void run() {
        // Timer tasks run on the timer's own thread, so the dismiss is moved to the activity's UI
        // thread, where dialogs must be handled.
        CoreManager.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (CoreManager.getActivity().isFinishing()) {
                    return;
                }
                dialog.dismiss();
                if (CoreManager.getConfigInitState(manager) != CoreManager.InitState.FAILED) {
                    CoreManager.checkInitResult(manager);
                }
            }
        });
    }
    private final CoreManager manager;
    private final Dialog dialog;
}

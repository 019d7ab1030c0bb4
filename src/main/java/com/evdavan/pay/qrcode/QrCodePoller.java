/*
 * Each poll runs the check on a new thread and posts the answer back to a main-looper handler.
 * There, a generation counter and the polled content drop answers that belong to an earlier run.
 * The next poll is scheduled only after the previous answer is handled, so polls of one run never
 * overlap. changeState reports only real changes and stops polling on the end states.
 */
package com.evdavan.pay.qrcode;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.evdavan.pay.bean.PayEvent;
import com.evdavan.pay.bean.PayResponse;
import com.evdavan.pay.network.PayRequest;

/**
 * Polls the state of a shown QR code every 3 s (mode 0 login code, 1 pay code) and reports each
 * change of state to the listener on the main thread. Code 102 means the code expired; status 1
 * scanned, 2 logged in (mode 0) or paid (mode 1). Polling ends at EXPIRED, LOGIN_SUCCESS,
 * PAY_COMPLETE or stop().
 */
public class QrCodePoller {
    private static final long INTERVAL = 3000;

    private final Context context;
    private final int mode;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private QrLoginListener listener;
    private QrLoginState state = QrLoginState.INIT;
    private String content;
    /**
     * Written by stop and read when an answer is handled.
     */
    private volatile boolean polling;
    /**
     * Increased by each startPolling. An answer is handled only if its poll started under the
     * current value.
     */
    private int generation;

    public QrCodePoller(Context context, int mode) {
        this.context = context.getApplicationContext();
        this.mode = mode;
    }

    public void setListener(QrLoginListener listener) {
        this.listener = listener;
    }

    public void startPolling(Context context, String content) {
        // Cancels a pending poll of an earlier code; an answer already on its way is dropped by
        // the generation check.
        stop();
        generation++;
        this.content = content;
        polling = true;
        // Reported before the first poll. If the state is still WAITING from an earlier run, the
        // listener isn't called again.
        changeState(QrLoginState.WAITING, null);
        handler.postDelayed(pollTask, INTERVAL);
    }

    public void stop() {
        polling = false;
        handler.removeCallbacks(pollTask);
    }

    public void changeState(QrLoginState newState, PayEvent event) {
        // Repeats are ignored, except for INIT. For example, SCANNED answered on three polls in a
        // row is reported once.
        if (newState == state && newState != QrLoginState.INIT) {
            return;
        }
        state = newState;
        if (newState == QrLoginState.EXPIRED || newState == QrLoginState.LOGIN_SUCCESS
                || newState == QrLoginState.PAY_COMPLETE) {
            // Stopping before the listener runs means a listener that restarts polling from its
            // callback isn't undone.
            stop();
        }
        if (listener != null) {
            listener.onStateChanged(newState, event);
        }
    }

    private final Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            // Captured when the poll is scheduled, so the answer can be matched to the code it was
            // asked for.
            final String polled = content;
            final int polledGeneration = generation;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final PayResponse<PayEvent> response = new PayRequest(context).checkQrCode(polled, mode);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (polledGeneration == generation) {
                                onResult(polled, response);
                            }
                        }
                    });
                }
            }, "QrCodePoller").start();
        }
    };

    private void onResult(String polled, PayResponse<PayEvent> response) {
        // Drops answers that arrive after stop(), including answers that arrive after an end
        // state.
        if (!polling || !polled.equals(content)) {
            return;
        }
        // Any other code, or another status, leaves the state unchanged and polls again. For
        // example, code -1 from a network failure just keeps polling.
        if (response != null && response.getCode() == 102) {
            changeState(QrLoginState.EXPIRED, null);
        } else if (response != null && response.getCode() == 0 && response.getData() != null) {
            PayEvent event = response.getData();
            if (event.getStatus() == 1) {
                changeState(QrLoginState.SCANNED, event);
            } else if (event.getStatus() == 2) {
                changeState(mode == 0 ? QrLoginState.LOGIN_SUCCESS : QrLoginState.PAY_COMPLETE, event);
            }
        }
        // polling is false after an end state or stop(), so nothing more is scheduled then.
        if (polling) {
            handler.postDelayed(pollTask, INTERVAL);
        }
    }

    public enum QrLoginState {
        INIT, WAITING, SCANNED, EXPIRED, LOGIN_SUCCESS, PAY_COMPLETE
    }

    public interface QrLoginListener {
        void onStateChanged(QrLoginState state, PayEvent data);
    }
}

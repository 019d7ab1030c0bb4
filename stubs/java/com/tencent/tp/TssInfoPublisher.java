package com.tencent.tp;

import android.util.Base64;

import com.tencent.tersafe2.TP2Sdk;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for Tencent ACE's info publisher (the anti-cheat engine and its native libraries are not available here).
 * The engine's findings are published to the receiver registered with TP2Sdk, encoded as the engine sends them
 * (TP2Sdk.decTssInfo decodes them). publish is where whoever plays the device (a test) hands in a finding; it
 * reaches the receiver only after TP2Sdk.initEx.
 */
public class TssInfoPublisher {

    /** Type of a detection result; 2 is a heartbeat. */
    public static final int TSS_INFO_TYPE_DETECT_RESULT = 1;
    public static final int TSS_INFO_TYPE_HEARTBEAT = 2;

    public interface TssInfoReceiver {
        void onReceive(int type, String data);
    }

    public static boolean publish(int type, String info) {
        TssInfoReceiver receiver = TP2Sdk.receiver();
        if (receiver == null || !TP2Sdk.isInitialized()) {
            return false;
        }
        receiver.onReceive(type, Base64.encodeToString(info.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        return true;
    }
}

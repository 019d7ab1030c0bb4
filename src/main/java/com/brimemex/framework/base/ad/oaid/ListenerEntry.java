package com.brimemex.framework.base.ad.oaid;

/**
 * Pairs a listener with its request number, which is used only in log output.
 */
public class ListenerEntry {

    public OnGetOaidListener listener;
    public int index;

    public ListenerEntry(OnGetOaidListener listener, int index) {
        this.listener = listener;
        this.index = index;
    }
}

/*
 * Pairs an OnGetOaidListener with an integer index in two public, mutable fields.
 */
package com.wellevia.framework.base.ad.oaid;

public class MiitListenerEntry {

    public OnGetOaidListener listener;
    public int index;

    public MiitListenerEntry(OnGetOaidListener listener, int index) {
        this.listener = listener;
        this.index = index;
    }
}

package com.brimemex.onefunction.open.callback;

/** Called when the user agrees to the user terms. */
public interface IAgreeUserTermCallback {
    void agree();
}

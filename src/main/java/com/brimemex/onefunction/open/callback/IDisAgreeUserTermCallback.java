package com.brimemex.onefunction.open.callback;

/** Called when the user does not agree to the user terms. */
public interface IDisAgreeUserTermCallback {
    void disagree();
}

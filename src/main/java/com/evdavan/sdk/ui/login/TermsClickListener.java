package com.evdavan.sdk.ui.login;

import android.view.View;

/**
 * Agree and disagree buttons of a terms dialog (TermsDialogFragment).
 */
public interface TermsClickListener {

    void onAgree(View v);

    void onDisagree(View v);
}

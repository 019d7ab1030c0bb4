package com.cmic.sso.sdk.view;

/** Stand-in for China Mobile's one-click login SDK (not served): back was pressed on the auth page. */
public interface BackPressedListener {

    void onBackPressed();
}

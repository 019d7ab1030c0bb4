package com.cmic.sso.sdk.view;

import android.content.Context;

import org.json.JSONObject;

/** Stand-in for China Mobile's one-click login SDK (not served): login pressed with the terms unchecked. */
public interface CheckBoxListener {

    void onLoginClick(Context context, JSONObject result);
}

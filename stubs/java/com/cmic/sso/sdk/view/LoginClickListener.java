package com.cmic.sso.sdk.view;

import android.content.Context;

import org.json.JSONObject;

/** Stand-in for China Mobile's one-click login SDK (not served): the login button was pressed. */
public interface LoginClickListener {

    void onLoginClickStart(Context context, JSONObject result);

    void onLoginClickComplete(Context context, JSONObject result);
}

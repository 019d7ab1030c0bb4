package com.cmic.sso.sdk.view;

import org.json.JSONObject;

/** Stand-in for China Mobile's one-click login SDK (not served): the auth page was shown. */
public interface LoginPageInListener {

    void onLoginPageInComplete(String resultCode, JSONObject result);
}

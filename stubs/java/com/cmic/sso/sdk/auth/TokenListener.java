package com.cmic.sso.sdk.auth;

import org.json.JSONObject;

/**
 * Stand-in for China Mobile's one-click login SDK (not served): the answer to getPhoneInfo or
 * loginAuth, with the request code the caller gave.
 */
public interface TokenListener {

    void onGetTokenComplete(int requestCode, JSONObject result);
}

package com.tencent.tauth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

import stubs.qq.QqOpenApi;

/**
 * Stand-in for the QQ sign-in page (no QQ app here). It signs the user in at once: it gets a new
 * access token valid for 90 days from QQ's open API (stubs.qq.QqOpenApi) for an open id fixed per
 * app id and device install, and returns them as the QQ SDK's JSON. Without an app id it answers
 * with an error.
 */
public class AuthActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String appId = getIntent().getStringExtra(Tencent.EXTRA_APP_ID);
        Intent result = new Intent();
        if (TextUtils.isEmpty(appId)) {
            result.putExtra(Tencent.EXTRA_ERROR, "no app id");
        } else {
            String key = "openid_" + appId;
            String openId = getSharedPreferences("qq_standin", MODE_PRIVATE).getString(key, null);
            if (openId == null) {
                openId = UUID.randomUUID().toString().replace("-", "").toUpperCase();
                getSharedPreferences("qq_standin", MODE_PRIVATE).edit().putString(key, openId).apply();
            }
            try {
                JSONObject json = new JSONObject();
                json.put("ret", 0);
                json.put("openid", openId);
                json.put("access_token", QqOpenApi.issueToken(openId));
                json.put("expires_in", "7776000");
                result.putExtra(Tencent.EXTRA_RESPONSE, json.toString());
            } catch (JSONException e) {
                result.putExtra(Tencent.EXTRA_ERROR, e.getMessage());
            }
        }
        setResult(RESULT_OK, result);
        finish();
    }
}

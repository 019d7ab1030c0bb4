package com.brimemex.lingxiao.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.evdavan.sdk.lite.LoginHandlerRegistry;
import com.evdavan.sdk.manager.PreferenceManager;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * The activity WeChat answers the app through (its SDK calls {@code <package>.wxapi.WXEntryActivity}): the
 * response goes on to the platform's WeChat login.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WXAPIFactory.createWXAPI(this, PreferenceManager.getInstance().getWeixinAppId(this), false)
                .handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        LoginHandlerRegistry.getInstance().onWeixinResp(resp);
    }
}

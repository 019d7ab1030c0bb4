/*
 * Names only the ThirdPlatform to log in with, tagged THIRD; no credentials are kept here.
 */
package com.evdavan.sdk.lite.params;

import com.evdavan.sdk.common.ThirdPlatform;

public class ThirdLoginParams extends LoginParams {
    public ThirdPlatform thirdPlatform;
    public ThirdLoginParams(ThirdPlatform thirdPlatform) {
        super(LoginType.THIRD);
        this.thirdPlatform = thirdPlatform;
    }
}

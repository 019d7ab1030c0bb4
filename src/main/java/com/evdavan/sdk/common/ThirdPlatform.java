/*
 * Names three third-party platforms: QQ, SINA and WEIXIN.
 */
package com.evdavan.sdk.common;

public enum ThirdPlatform {
    QQ, SINA, WEIXIN
}

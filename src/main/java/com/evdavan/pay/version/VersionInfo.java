/*
 * Builds a fixed label naming the SDK version, a build hash and a build time.
 */
package com.evdavan.pay.version;

public class VersionInfo {

    public static String getVersion() {
        return new StringBuilder().append("Acme sdk版本号：").append("4.14.8").append("   GitVersion:").
                append("9815a038").append("   BuildTime:").append("2023-02-08 13:59").toString();
    }

}

package com.brimemex.lingxiao.sdkmodule;

import com.brimemex.lingxiao.sdkmanager.SdkModuleBase;

/**
 * The "Channel" module of the game activity. It carries no SDK of its own here, so it only takes part in the
 * activity's callbacks as every module does.
 */
public class SdkModuleChannel extends SdkModuleBase {
}

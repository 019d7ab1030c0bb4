/*
 * Process-wide singleton, created lazily through a holder class, that keeps login configuration.
 * It holds an auto-login flag, the last ServerConfig applied, and two integer preferences cached
 * in memory after their first read. applyServerConfig keeps the config object and persists its
 * phone-state and OAuth client id values. The probability getters and evaluateFastLogin read only
 * the in-memory config, so they give null or false until applyServerConfig has run in this
 * process. checkFastLogin makes its random fast-login decision once and returns that same answer
 * from then on.
 */
package com.evdavan.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.evdavan.pay.util.DeviceUtil;
import com.evdavan.sdk.bean.ProbabilityConfig;
import com.evdavan.sdk.bean.ServerConfig;
import com.evdavan.sdk.manager.PreferenceManager;
import com.evdavan.sdk.util.Logger;

public class EvdavanConfig {
  private boolean autoLoginEnabled;
  private boolean fastLoginChecked;
  /**
   * Stays true until the first checkFastLogin call.
   */
  private boolean firstCheck = true;
  private int phoneStateCode = -1;
  /**
   * -1 means not read yet; a stored value of -1, or no stored value, makes getClientId read
   * preferences again on each call.
   */
  private int clientIdCode = -1;
  private ServerConfig serverConfig;

  private EvdavanConfig() {}

  public static EvdavanConfig getInstance() {
    return InstanceHolder.instance;
  }

  public void setAutoLoginEnabled(boolean paramBoolean) {
    this.autoLoginEnabled = paramBoolean;
  }

  public boolean isAutoLoginEnabled() {
    return this.autoLoginEnabled;
  }

  /**
   * Both probability getters return null when no config has been applied or the config has no
   * one-key SMS login section.
   */
  public String getProbabilityA() {
    String str = null;
    if (this.serverConfig != null) {
      ProbabilityConfig localProbabilityConfig = this.serverConfig.getOneKeySmsLogin();
      if (localProbabilityConfig != null) {
        str = localProbabilityConfig.getProbabilityA();
      }
    }
    return str;
  }

  public String getProbabilityB() {
    String str = null;
    if (this.serverConfig != null) {
      ProbabilityConfig localProbabilityConfig = this.serverConfig.getOneKeySmsLogin();
      if (localProbabilityConfig != null) {
        str = localProbabilityConfig.getProbabilityB();
      }
    }
    return str;
  }

  public void setFullScreenPref(Context paramContext, boolean paramBoolean) {
    PreferenceManager.getInstance().putBoolean(paramContext, "isFullScreen", paramBoolean);
  }

  public boolean isFullScreenPref(Context paramContext2) {
    // Defaults to true when the preference has never been written.
    return PreferenceManager.getInstance().getBoolean(paramContext2, "isFullScreen", true);
  }

  public boolean isPhoneStatePermitted(Context paramContext) {
    // -1 means not yet read. Once read, the value stays cached even after applyServerConfig writes a
    // new one. Only 1 counts as permitted, and a missing value defaults to 0.
    if (this.phoneStateCode == -1) {
      this.phoneStateCode = PreferenceManager.getInstance().getInt(paramContext, "evdavan_preference_request_phone_state", 0);
    }
    return this.phoneStateCode == 1;
  }

  public int getClientId(Context paramContext) {
    if (this.clientIdCode == -1) {
      this.clientIdCode = PreferenceManager.getInstance().getInt(paramContext, "evdavan_preference_wm_oauth2_client_id", -1);
    }
    return this.clientIdCode;
  }

  /**
   * The config must not be null, since its values are read straight away. Values that the two
   * getters have already cached are not refreshed here, so a new client id is seen only while the
   * cached one is still -1.
   */
  public void applyServerConfig(Context paramContext, ServerConfig paramServerConfig) {
    this.serverConfig = paramServerConfig;
    PreferenceManager.getInstance().putInt(paramContext, "evdavan_preference_request_phone_state", paramServerConfig.getRequestPhoneState());
    PreferenceManager.getInstance().putInt(paramContext, "evdavan_preference_wm_oauth2_client_id", paramServerConfig.getOauthClientId());
  }

  /**
   * The result, including its random draw, is fixed at the first call. If no config has been
   * applied by then, the answer stays false for the life of the process.
   */
  public boolean checkFastLogin(Context paramContext) {
    if (this.firstCheck) {
      this.firstCheck = false;
      this.fastLoginChecked = evaluateFastLogin(paramContext);
    }
    return this.fastLoginChecked;
  }

  // The probability string holds one percentage per carrier, separated by '-'.
  public boolean evaluateFastLogin(Context paramContext) {
    boolean isFastLoginEnabled = false;
    if (this.serverConfig == null) {
      Logger.logWarn("EvdavanConfig", "checkShowFastLogin: checkShowFastLogin is null");
    } else if ((this.serverConfig.getLoginTypes() == null) || (!this.serverConfig.getLoginTypes().contains(Integer.valueOf(15)))) {
      Logger.logWarn("EvdavanConfig", "checkShowFastLogin: not contains config of onFastLogin");
    } else {
      if (this.serverConfig.getOneKeySmsLogin() == null) {
        Logger.logWarn("EvdavanConfig", "checkShowFastLogin: OneKeySmsLogin is null");
      } else {
        String str = this.serverConfig.getOneKeySmsLogin().getProbabilityStr();
        if (TextUtils.isEmpty(str)) {
          Logger.logWarn("EvdavanConfig", "checkShowFastLogin: probabilityStr is empty");
        } else {
          // For example, "30-50-20" with carrier 2 gives probability 50. The random number runs
          // from 0 to 99 and the test is <, so 50 passes for 50 of 100 values, and 0 never
          // passes.
          String[] filter = str.split("-");
          // The carrier is used as a 1-based index into the split entries, so carrier 1 reads the
          // first entry. A carrier of 0 or less leaves the probability at 0 and the result false.
          int carrier = DeviceUtil.getCarrier(paramContext);
          int probability = 0;
          if (carrier > 0) {
            probability = Integer.parseInt(filter[(carrier - 1)]);
            int randomNum = (int) (Math.random() * 100.0D);
            Logger.logInfo("EvdavanConfig", "checkShowFastLogin: randomNum = " + randomNum);
            if (randomNum < probability) {
              isFastLoginEnabled = true;
            }
          }
          Logger.logInfo("EvdavanConfig", "checkShowFastLogin: carrier = " + carrier + " -- probability =" + probability);
        }
      }
    }
    return isFastLoginEnabled;
  }

  private static class InstanceHolder
  {
    private static final EvdavanConfig instance = new EvdavanConfig();
  }
}

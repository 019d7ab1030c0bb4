/*
 * Handles a request response carrying a FloatConfig. The config goes, with the stored context, to
 * the tips queue, and then the float view, if one exists, is asked to show its next tip; a null
 * config does nothing beyond the superclass handling.
 */
package com.evdavan.sdk;

import android.content.Context;

import com.evdavan.sdk.api.RequestExecutor;
import com.evdavan.sdk.bean.FloatConfig;
import com.evdavan.sdk.bean.NetworkResult;
import com.evdavan.sdk.floatwindow.FloatView;
import com.evdavan.sdk.floatwindow.FloatWindowController;
import com.evdavan.sdk.floatwindow.tips.TipsQueueManager;

class FloatConfigCallback
  extends RequestExecutor.EmptyCallback
{
  /**
   * Not set in this class; whatever it holds is passed as is to TipsQueueManager.applyConfig.
   */
  Context context;
  
  @Override
  public void onSuccess(NetworkResult paramNetworkResult)
  {
    super.onSuccess(paramNetworkResult);
    FloatConfig floatConfig = (FloatConfig)paramNetworkResult.getData();
    if (floatConfig != null) {
      TipsQueueManager.getInstance().applyConfig(this.context, floatConfig);
      FloatView floatView = FloatWindowController.getInstance().getFloatView();
      if (floatView != null) {
        floatView.showNextTip();
      }
    }
  }
}

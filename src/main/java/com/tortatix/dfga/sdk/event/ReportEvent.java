/*
 * Base for log events, which report type "2" so that BaseEvent.complete checks them against the
 * log switch. Subclasses supply getCode. handleEvent2 drops everything while log upload is banned;
 * of the events the filter accepts, "NetCorrect" is stored and any other code is uploaded at once.
 */
package com.tortatix.dfga.sdk.event;

import android.content.Context;
import android.text.TextUtils;

import com.tortatix.dfga.sdk.model.Event;
import com.tortatix.dfga.sdk.event.base.BaseEvent;
import com.tortatix.dfga.sdk.core.DeviceInfo;
import com.tortatix.dfga.sdk.core.track.EventFilter;
import com.tortatix.dfga.sdk.json.JsonUtil;
import com.tortatix.dfga.sdk.upload.UploadManager;
import com.tortatix.dfga.sdk.utils.DfgaLog;

import java.util.Map;

public abstract class ReportEvent extends BaseEvent {
    private Map<String, String> params;

    public ReportEvent(Context context, int taskId, String key,
                           Map<String, String> params, int priority) {
        super(context, taskId, key, priority);
        // Stored unchanged and serialised only when getSign is called.
        this.params = params;
    }

    @Override
    protected String getType() {
        return "2";
    }

    @Override
    protected void handleEvent2(Event event) {
        if (DeviceInfo.isLogUploadBanned(context)) {
            DfgaLog.errorLog("handleEvent() uploading logx was banned!!!");
            return;
        }
        if (EventFilter.accept(event)) {
            // Only this code is saved for later sending; rejected events are neither saved nor
            // uploaded.
            if (TextUtils.equals(event.getCode(), "NetCorrect")) {
                this.saveEvent(event);
            } else {
                UploadManager.getInstance().upload(context, event);
            }
        }
    }


    @Override
    protected String getSign() {
        String signStr = JsonUtil.mapToJson(params);
        return signStr;
    }
}

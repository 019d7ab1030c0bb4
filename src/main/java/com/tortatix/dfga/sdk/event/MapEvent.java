/*
 * Carries a string map of parameters as a type "1" event, the type that BaseEvent.complete checks
 * against the event switch. Instances come only from Builder, which passes flag as the priority
 * and sendMode through to BaseEvent. The constructor adds a device error code to the parameters
 * unless the key is "getemn". getSign serialises the parameters to JSON, and buildEvent stores
 * that JSON as the record's data. handleEvent2 saves every event, logging the ones the filter
 * rejects.
 */
package com.tortatix.dfga.sdk.event;

import android.content.Context;

import com.brimemex.framework.base.device.DeviceUtils;
import com.tortatix.dfga.sdk.model.Event;
import com.tortatix.dfga.sdk.event.base.BaseEvent;
import com.tortatix.dfga.sdk.core.track.EventFilter;
import com.tortatix.dfga.sdk.core.track.EventLogger;
import com.tortatix.dfga.sdk.json.JsonUtil;

import java.util.HashMap;
import java.util.Map;

final class MapEvent extends BaseEvent {
	private Map<String, String> params;
	
	private MapEvent(Builder builder) {
		// flag becomes the queue priority; an unset flag is 0, which sorts ahead of the BaseEvent
		// default of 2.
		super(builder.context, builder.taskId, builder.eventKey, builder.flag, builder.sendMode);
		// The caller's map is used as is and gains the extra key.
		this.params = builder.params == null ? new HashMap<String, String>() : builder.params;
		if (!"getemn".equals(builder.eventKey)) {
        	// 参数里增加Android PMS错误码(DeviceUtils.getCoreMiitErrorCode组装的)
        	params.put("miitErrorCode", DeviceUtils.getCoreMiitErrorCode(builder.context));
        }
	}
	
	@Override
	protected String getType() {
		return "1";
	}

	@Override
	protected String getCode(int sendMode) {
		return null;
	}
	
	@Override
	protected void handleEvent2(Event event) {
        // Rejected events are only logged here; saveEvent still runs for them.
        if (!EventFilter.accept(event)) {
            EventLogger.log(context, event.toLogString());
        }
		saveEvent(event);
	}
	
	@Override
	protected String getSign() {
		String signStr = JsonUtil.mapToJson(params);
		return signStr;
	}
	
	public static class Builder {
		private Context context;
		private int taskId;
		private String eventKey;
		private Map<String, String> params;
		private int flag;
		/**
		 * Defaults to 1, so only an explicit 0 turns on session tracking in complete().
		 */
		private int sendMode = 1;
		
		public Builder setTaskId(int taskId) {
			this.taskId = taskId;
			return this;
		}
		
		public Builder setContext(Context context) {
			this.context = context;
			return this;
		}
		
		public Builder setEventKey(String eventKey) {
			this.eventKey = eventKey;
			return this;
		}
		
		public Builder setParams(Map<String, String> params) {
			this.params = params;
			return this;
		}
		
		/**
		 * context must be set first, because BaseEvent calls getApplicationContext on it.
		 */
		public MapEvent build() {
			return new MapEvent(this);
		}
		
		public Builder setFlag(int flag) {
			this.flag = flag;
			return this;
		}

		public Builder setSendMode(int sendMode) {
			this.sendMode = sendMode;
			return this;
		}
	}
}

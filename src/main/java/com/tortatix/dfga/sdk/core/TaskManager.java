/*
 * Reads analytics task settings through DeviceInfo.get under keys "task.<id>" and parses each
 * value into a TaskInfo. getTaskInfo also remembers the application context, and getAllTaskInfo
 * depends on it: until getTaskInfo has run once, getAllTaskInfo returns "". getAllTaskInfo
 * collects every key starting with "task." from DeviceInfo.getAll, parses each one again through
 * getTaskInfo and joins the results.
 */
package com.tortatix.dfga.sdk.core;

import android.content.Context;
import android.text.TextUtils;

import com.tortatix.dfga.sdk.model.TaskInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The analytics tasks configured in dfga.properties as "task.&lt;id&gt;=channel,level,appId".
 */
public final class TaskManager {
    private static final TaskManager INSTANCE = new TaskManager();
    private static final String PREFIX = "task.";

    /**
     * Set by each getTaskInfo call; getAllTaskInfo has no context of its own and uses this one.
     */
    private Context context;

    private TaskManager() {
    }

    public static TaskManager getInstance() {
        return INSTANCE;
    }

    /** The task as configured; a task that is not configured comes back with channel 0. */
    public TaskInfo getTaskInfo(Context context, int taskId) {
        this.context = context.getApplicationContext();
        // The limit of -1 keeps trailing empty fields, so "3,1," gives three parts and appId "". A
        // non-numeric channel or level, including an empty value, ends in the catch below, so
        // "3,x,abc" comes back as channel 0.
        String[] parts = DeviceInfo.get(context, PREFIX + taskId).split(",", -1);
        try {
            int channel = Integer.parseInt(parts[0].trim());
            int level = parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 0;
            String appId = parts.length > 2 ? parts[2].trim() : "";
            return new TaskInfo(taskId, channel, level, appId);
        } catch (NumberFormatException e) {
            return new TaskInfo(taskId, 0, 0, "");
        }
    }

    public boolean isValid(TaskInfo taskInfo) {
        return taskInfo != null && taskInfo.getChannel() > 0;
    }

    /** Every configured task, as "TaskInfo{...}" texts joined by ";". */
    public String getAllTaskInfo() {
        if (context == null) {
            return "";
        }
        List<String> ids = new ArrayList<>();
        for (String name : DeviceInfo.getAll(context).stringPropertyNames()) {
            if (name.startsWith(PREFIX)) {
                ids.add(name.substring(PREFIX.length()));
            }
        }
        // The ids are sorted as text, so "10" comes before "2"; keys such as "task.foo" fail to
        // parse in the loop below and are skipped.
        Collections.sort(ids);
        List<String> tasks = new ArrayList<>();
        for (String id : ids) {
            try {
                tasks.add(getTaskInfo(context, Integer.parseInt(id)).toString());
            } catch (NumberFormatException ignored) {
                // not a task id
            }
        }
        return TextUtils.join(";", tasks);
    }
}

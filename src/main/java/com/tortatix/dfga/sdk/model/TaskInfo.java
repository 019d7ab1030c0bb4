/*
 * Immutable value built by TaskManager from one task setting; its toString text is what
 * TaskManager.getAllTaskInfo joins.
 */
package com.tortatix.dfga.sdk.model;

/**
 * An analytics task as configured (task.&lt;id&gt;=channel,level,appId). A channel of 0 marks a task
 * that is not configured.
 */
public class TaskInfo {
    private final int taskId;
    private final int channel;
    private final int level;
    private final String appId;

    public TaskInfo(int taskId, int channel, int level, String appId) {
        this.taskId = taskId;
        this.channel = channel;
        this.level = level;
        this.appId = appId;
    }

    public int getTaskId() {
        return taskId;
    }

    public int getChannel() {
        return channel;
    }

    public int getLevel() {
        return level;
    }

    public String getAppId() {
        return appId;
    }

    @Override
    public String toString() {
        // For example, task 5 set to "3,1,abc" prints TaskInfo{taskId=5, channel=3, level=1,
        // appId='abc'}.
        return "TaskInfo{taskId=" + taskId + ", channel=" + channel + ", level=" + level + ", appId='" + appId + "'}";
    }
}

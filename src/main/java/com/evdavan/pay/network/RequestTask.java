/*
 * Mutable holder, filled only through RequestBuilder. The builder sets fields on one instance and
 * build returns that same instance. Calling build twice gives the same task, and setters called
 * after build still change the task already handed out.
 */
package com.evdavan.pay.network;

/**
 * One pay request for TaskExecutor: what runs in the background, who gets the answer and the
 * loading text (none shows no dialog).
 */
public class RequestTask {
    private TaskExecutor.RequestSupplier request;
    private TaskExecutor.ResponseCallback callback;
    private String loadingText;

    public TaskExecutor.RequestSupplier getRequest() {
        return request;
    }

    public TaskExecutor.ResponseCallback getCallback() {
        return callback;
    }

    public String getLoadingText() {
        return loadingText;
    }

    public static class RequestBuilder {
        private final RequestTask task = new RequestTask();

        public RequestBuilder setRequest(TaskExecutor.RequestSupplier request) {
            task.request = request;
            return this;
        }

        public RequestBuilder setCallback(TaskExecutor.ResponseCallback callback) {
            task.callback = callback;
            return this;
        }

        public RequestBuilder setLoadingText(String loadingText) {
            task.loadingText = loadingText;
            return this;
        }

        public RequestTask build() {
            return task;
        }
    }
}

/*
 * Sends JSON text, through post, to the URL from the setting upload.url; post gzips the text and
 * reports success only for an HTTP 2xx answer. upload wraps one EventRecord in an events array,
 * and flush drains EventStore in batches, deleting each batch only after its post succeeded.
 * Nothing is retried here: a failed post leaves the rows for the next flush, which EventStore.save
 * starts after each stored event.
 */
package com.tortatix.dfga.sdk.upload;

import android.content.Context;
import android.text.TextUtils;

import com.tortatix.dfga.sdk.core.DeviceInfo;
import com.tortatix.dfga.sdk.model.Event;
import com.tortatix.dfga.sdk.model.EventRecord;
import com.tortatix.dfga.sdk.storage.EventStore;
import com.tortatix.dfga.sdk.utils.DfgaLog;
import com.tortatix.dfga.sdk.utils.GzipUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Posts events to the upload server (setting upload.url) as gzip-compressed JSON: device events
 * as they are, records as {"events":[...]}. Stored records are deleted once the server answered 2xx.
 */
public final class UploadManager {
    private static final UploadManager INSTANCE = new UploadManager();
    /**
     * At most this many stored rows go in one request; 120 waiting rows take three posts of 50, 50
     * and 20.
     */
    private static final int BATCH = 50;

    private UploadManager() {
    }

    public static UploadManager getInstance() {
        return INSTANCE;
    }

    public boolean uploadJson(Context context, String json) {
        return post(DeviceInfo.get(context, "upload.url"), json);
    }

    public boolean upload(Context context, Event event) {
        // Only EventRecord has toJson; any other Event gets false, and nothing is sent.
        if (!(event instanceof EventRecord)) {
            return false;
        }
        JSONArray events = new JSONArray().put(((EventRecord) event).toJson());
        return uploadJson(context, wrap(events));
    }

    /** Uploads the stored records, oldest first, until none is left or the server fails. */
    public synchronized void flush(Context context) {
        EventStore store = EventStore.getInstance();
        while (true) {
            List<EventStore.Entry> entries = store.load(context, BATCH);
            if (entries.isEmpty()) {
                return;
            }
            JSONArray events = new JSONArray();
            try {
                for (EventStore.Entry e : entries) {
                    events.put(new JSONObject(e.json));
                }
            } catch (JSONException e) {
                DfgaLog.errorLog("stored event: " + e);
            }
            if (!uploadJson(context, wrap(events))) {
                return;
            }
            // Rows are deleted only after a successful post, so if the process stops between the
            // post and this delete, those rows are sent again on the next flush.
            store.delete(context, entries);
        }
    }

    private static String wrap(JSONArray events) {
        try {
            return new JSONObject().put("events", events).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private boolean post(String url, String json) {
        // With no URL nothing is sent and false is returned, so flush stops and the rows stay
        // stored.
        if (TextUtils.isEmpty(url)) {
            DfgaLog.errorLog("no upload.url set, the events stay stored");
            return false;
        }
        byte[] body = GzipUtils.compress(json);
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setRequestMethod("POST");
            con.setConnectTimeout(10000);
            con.setReadTimeout(10000);
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            con.setRequestProperty("Content-Encoding", "gzip");
            // Fixed-length mode with the compressed size sends a Content-Length header and streams
            // the body without buffering it again.
            con.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = con.getOutputStream()) {
                out.write(body);
            }
            int code = con.getResponseCode();
            DfgaLog.info("upload " + url + " -> " + code);
            // For example, 204 counts as success, while 404 and 500 do not.
            return code >= 200 && code < 300;
        } catch (Exception e) {
            DfgaLog.errorLog("upload " + url + ": " + e);
            return false;
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }
}

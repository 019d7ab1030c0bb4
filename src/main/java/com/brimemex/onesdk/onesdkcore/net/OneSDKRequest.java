/*
 * Sends one form-encoded POST to the OneSDK server and returns the parsed JSON body. post builds
 * the body from the map, takes the host from DownloadParams and both timeouts from NetworkConfig,
 * so the net mode and timeout must be set before a call for it to use them. It blocks the calling
 * thread until the answer arrives. Transport errors, a non-200 status and unparsable JSON all
 * throw; checking the code field is left to the caller.
 */
package com.brimemex.onesdk.onesdkcore.net;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A call to the OneSDK server: a form POST to {@code host + path}; the answer is JSON {@code {code, msg, data}},
 * code 0 for success.
 */
public final class OneSDKRequest {
    /**
     * The server calls run one after another, off the UI thread.
     */
    public static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private OneSDKRequest() {
    }

    public static JSONObject post(String path, Map<String, String> params) throws IOException, JSONException {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // Null values are left out of the form rather than sent empty; e.g. {a=1, b=null}
            // encodes to a=1.
            if (entry.getValue() == null) {
                continue;
            }
            // The ampersand goes only between pairs, so an empty map sends an empty body.
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(DownloadParams.getHost() + path).openConnection();
        try {
            // The same configured value bounds both connecting and reading.
            connection.setConnectTimeout(NetworkConfig.getTimeout());
            connection.setReadTimeout(NetworkConfig.getTimeout());
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.toString().getBytes("UTF-8"));
            }
            // Any status other than 200, other 2xx codes included, becomes an IOException naming
            // the status.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
                // The body must be a JSON object; an array or an empty body throws JSONException.
                return new JSONObject(body.toString("UTF-8"));
            }
        } finally {
            // Runs on every path, thrown exceptions included, so the connection is released.
            connection.disconnect();
        }
    }
}

/*
 * Opens the connection and reads the status first; only a 200 answer has its body read into memory
 * in 4 KB chunks and decoded as UTF-8. The callbacks run on the calling thread.
 */
package com.dravilix.encoder.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A blocking HTTP GET for the caller's worker thread: the body of a 200 answer goes to onSuccess,
 * any other status to onFailed, a connection or read failure to onError.
 */
public class HttpClient {

    /**
     * Applies to both connecting and each wait for data, so a stalled server ends in onError
     * instead of blocking the thread.
     */
    private static final int TIMEOUT_MS = 2 * 1000;

    public interface HttpCallback {
        void onSuccess(String body);

        void onFailed(int status);

        void onError(Exception e);
    }

    public static void get(String url, HttpCallback callback) {
        HttpURLConnection conn = null;
        String body;
        int status;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            // getResponseCode sends the request; a non-200 status returns here, and the finally
            // block still disconnects.
            status = conn.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                callback.onFailed(status);
                return;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            body = out.toString("UTF-8");
        } catch (Exception e) {
            callback.onError(e);
            return;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        // Runs outside the try, so an exception from onSuccess reaches the caller, not onError.
        callback.onSuccess(body);
    }
}

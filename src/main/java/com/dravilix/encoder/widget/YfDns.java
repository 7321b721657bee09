/*
 * Looks up a URL's host over HTTP on a new thread and swaps the first returned address into the
 * URL text. The outcome is posted back through a Handler made with the object. Failures come back
 * as onFailed(-1) for a URL without a host, onFailed(0) for an empty answer, onFailed(status) for
 * a non-200 answer, and onError for an exception.
 */
package com.dravilix.encoder.widget;

import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.dravilix.encoder.utils.HttpClient;
import com.dravilix.encoder.utils.Log;

/**
 * Resolves a push URL's host through the HTTP DNS service (GET /d?dn=HOST answers the host's
 * addresses separated by ';') and hands back the URL with the first address in place of the
 * host. The callback runs on the thread that built the YfDns.
 */
public class YfDns {

    private static final String TAG = "YfDns";

    private static final String SERVER = "http://dns.push.example:8600/d?dn=";

    public interface YfDnsCallback {
        void onSuccess(String url);

        void onFailed(int code);

        void onError(Exception e);
    }

    private final YfDnsCallback mCallback;
    /**
     * Handler() binds to the constructing thread's Looper, so a YfDns must be built on a thread
     * that has one.
     */
    private final Handler mHandler = new Handler();

    public YfDns(YfDnsCallback callback) {
        mCallback = callback;
    }

    public void getYfDnsUrl(final String url) {
        // A null or hostless URL fails at once on the caller's thread, with no lookup and no post.
        final String host = url == null ? null : Uri.parse(url).getHost();
        if (TextUtils.isEmpty(host)) {
            mCallback.onFailed(-1);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpClient.get(SERVER + host, new HttpClient.HttpCallback() {
                    @Override
                    public void onSuccess(String body) {
                        // Only the first ';'-separated entry is used; a blank body yields an empty
                        // entry and goes to the posted onFailed(0).
                        String ip = body.trim().split(";")[0];
                        if (ip.isEmpty()) {
                            onFailed(0);
                            return;
                        }
                        int start = url.indexOf(host);
                        final String resolved = url.substring(0, start) + ip + url.substring(start + host.length());
                        Log.d(TAG, host + " -> " + ip);
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mCallback.onSuccess(resolved);
                            }
                        });
                    }

                    @Override
                    public void onFailed(final int status) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mCallback.onFailed(status);
                            }
                        });
                    }

                    @Override
                    public void onError(final Exception e) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mCallback.onError(e);
                            }
                        });
                    }
                });
            }
        }, "YfDns").start();
    }
}

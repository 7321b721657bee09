/*
 * Wraps one ScreenCapture created in the constructor and forwards each call to it unchanged. Only
 * startCapture is synchronized, so the other calls are not serialized against it.
 */
package com.qiniu.pili.droid.streaming;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import com.qiniu.pili.droid.streaming.screen.ScreenCapture;

/**
 * Suppresses lint's new-API warnings for API 21 (Lollipop) calls and adds no runtime version
 * check.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ScreenCaptureManager {
    public static final int REQUEST_CODE = 2008;
    private ScreenCapture capture;

    public ScreenCaptureManager() {
        capture = new ScreenCapture();
    }

    public synchronized void startCapture(ScreenInfo info, ScreenCaptureListener listener) {
        capture.startCapture(info, listener);
    }

    public void requestPermission(Activity activity) {
        capture.requestPermission(activity);
    }

    /**
     * Callers pass their Activity's result through here, and the boolean comes straight from
     * ScreenCapture.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return capture.onActivityResult(requestCode, resultCode, data);
    }

    public void stopCapture() {
        capture.stopCapture();
    }

    public void pauseCapture() {
        capture.pauseCapture();
    }

    public void resumeCapture() {
        capture.resumeCapture();
    }

    public boolean isRunning() {
        return capture.isRunning();
    }
}

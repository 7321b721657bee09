/*
 * Callbacks for a screen capture session: its start, error codes, each captured frame and its
 * stop.
 */
package com.qiniu.pili.droid.streaming;

import java.nio.ByteBuffer;

public interface ScreenCaptureListener {
    void onStarted();

    void onError(int errorCode);

    void onFrame(ByteBuffer data, int width, int height, int format);

    void onStopped();
}

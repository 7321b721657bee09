package com.dravilix.encoder.widget;

/**
 * The app's listener on YfEncoderKit: state changes (STATE_*), errors (ERR_*), each finished
 * file or stream, info events (INFO_*) and the push server's connection.
 */
public interface RecordMonitor {

    void onStateChanged(int mode, int oldState, int newState);

    void onError(int mode, int what, String message);

    void onFragment(int mode, String url, boolean success);

    void onInfo(int what, double arg1, double arg2, Object extra);

    void onServerConnected();
}

package com.qiniu.pili.droid.rtcstreaming;

public interface RemoteRenderListener {
    void onRemoteVideoOn(String userId);

    void onRemoteWindowAttached(RemoteView window, String userId);

    void onRemoteWindowDetached(RemoteView window, String userId);
}

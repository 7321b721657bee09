/*
 * Drives the viewer side of a link with a streamer. getStreamInfo queries the server on the pool
 * with the host RTMP address, and onGetStreamerInfo stores the host UID, RTMP, room ID and
 * heartbeat interval from the reply. requestToLink then sends the viewer's request, fetching a UID
 * first if none is stored. onRequestLinkResponse reports the host's answer and starts the
 * heartbeat on acceptance. notifyLinkToStreamer sends the viewer's RTMP, and onReceiveType4Msg
 * reports a stop or the push result. The host and viewer fields are shared across these calls, so
 * each step relies on the fields set by the steps before it.
 */
package com.dravilix.yflinkkit;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.dravilix.yflinkkit.callback.FailureCallback;
import com.dravilix.yflinkkit.callback.QueryLinkCallback;
import com.dravilix.yflinkkit.callback.StringCallback;
import com.dravilix.yflinkkit.linker.LinkerServerController;
import com.dravilix.yflinkkit.network.HttpUtil;
import com.dravilix.yflinkkit.network.Logger;
import com.dravilix.yflinkkit.network.MessageJson;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import org.json.JSONException;
import org.json.JSONObject;

public class YfLinkerKit extends BaseKit implements LinkerServerController.LinkerListener {

    public interface LinkerCallBack {
        void onStreamerResponse(boolean connect);

        void onStreamerQuit();

        void onStreamLinkSuccess();

        void onError(int errorCode, String errorMessage);
    }

    /**
     * Request type that startQuery uses for the stream-info query.
     */
    private final int GET_STREAM_INFO = HttpUtil.TYPE_QUERY_LINK;
    private final String TAG = "Yf_LinkerKit";
    private final LinkerServerController mLinkerServerController;
    private String mRoomID;
    private LinkerCallBack mLinkerCallBack;
    private QueryLinkCallback mQueryLinkCallback;

    private String ip = "";
    private String port = "";
    /**
     * The host fields come from the query reply, mFansUID comes from preferences or a fresh fetch,
     * and mFansRtmp comes from notifyLinkToStreamer.
     */
    private String mHostUID;
    private String mFansUID;
    private String mHostRtmp;
    private String mFansRtmp;
    private final Context mContext;
    /**
     * Read from "hb" in the query reply; it is copied into the controller only when the stream
     * reports open.
     */
    private int mHeartBeatInterval;

    /**
     * The controller gets this kit as its listener, so its server replies arrive at the overrides
     * below.
     */
    public YfLinkerKit(Context appContext){
        mContext = appContext;
        mLinkerServerController = new LinkerServerController(this);
    }

    public void setLinkerCallBack(LinkerCallBack linkerCallBack) {
        mLinkerCallBack = linkerCallBack;
    }

    @Override
    public void exit(){
        release();
    }

    /**
     * Shuts down only the pool and leaves the controller alive, unlike release; after this,
     * getStreamInfo quietly skips its query.
     */
    public void stopThread() {
        mExecutor.shutdown();
    }

    @Override
    public void stopLink() {
        // The viewer is listed as sender and the host as target; YfStreamerKit sends the same
        // message with the order reversed and true as the last argument.
        mLinkerServerController.sendStopLinkMsg(MessageJson.buildStopMessage(mFansUID, mFansRtmp, mHostUID, mHostRtmp, mRoomID, 1, false));
    }

    /**
     * The host RTMP is stored now, but the "srtmp" value from the reply replaces it later.
     */
    public void getStreamInfo(String hostRtmp, QueryLinkCallback callback) {
        mQueryLinkCallback = callback;
        mHostRtmp = hostRtmp;
        final StringBuilder url = new StringBuilder();
        url.append("http://signal.example:8300")
                .append("/query?")
                .append("trtmp=")
                .append(hostRtmp);
        // Once the pool is shut down, no query runs and neither callback is invoked.
        if (!mExecutor.isShutdown()){
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // mLinkerCallBack is read when the task runs on the pool, not when it is
                    // queued.
                    mLinkerServerController.startQuery(GET_STREAM_INFO, url.toString(), callback, mLinkerServerController, mLinkerCallBack);
                }
            });
        }
    }

    public void requestToLink(){
        mFansUID = getUIDFromSharedPreferences();
        // The UID is stored under "uid" in the "dravilix" preferences, which YfStreamerKit uses too.
        // Empty means none has been fetched yet; the fetch callback then sends the link request
        // itself.
        if (!TextUtils.isEmpty(mFansUID)){
            // The host UID, RTMP and room ID come from onGetStreamerInfo; before that reply they
            // are null, and after a failed parse the UID is empty.
            mLinkerServerController.requestLink(MessageJson.buildTargetMessage(mFansUID, mHostUID, mHostRtmp, mRoomID));
        }else {
            getLinkUID("dravilix_1.0", mGetUIDCallback);
        }
    }

    private String getUIDFromSharedPreferences() {
        SharedPreferences preferences = mContext.getSharedPreferences("dravilix", Context.MODE_PRIVATE);
        // A missing key reads as "", which callers treat as no UID yet.
        String uid = preferences.getString("uid", "");
        Logger.log(TAG, "getUIDFromSharedPreferences: " + uid);
        return uid;
    }

    private void saveUID(String uid) {
        SharedPreferences preferences = mContext.getSharedPreferences("dravilix", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("uid", uid);
        // apply commits in the background, but later reads in this process see the new value at
        // once.
        editor.apply();
        Logger.log(TAG, "saveUID " + uid);
    }

    @Override
    protected void release() {
        // The controller is destroyed before the pool shuts down; tasks already queued still run.
        mLinkerServerController.destroy();
        mExecutor.shutdown();
    }

    public void notifyLinkToStreamer(String fansRtmp) {
        mFansRtmp = fansRtmp;
        // Sends both UIDs and both RTMPs, so call it after the host has accepted and the viewer's
        // stream is ready.
        mLinkerServerController.notifyLinkToStreamer(MessageJson.buildFullMessage(mFansUID, mFansRtmp, mHostUID, mHostRtmp, mRoomID));
    }

    @Override
    public void onRequestLinkResponse(String response) {
        // Only ack 1 counts as accepted, and any other value reports false. A missing "suid",
        // "srtmp", "tuid" or "gid" throws before either callback or heartbeat. The heartbeat uses
        // the controller's current interval, which onGetStreamerInfo set only if is_open was 1.
        try {
            JSONObject jsonObject = new JSONObject(response);
            int ack = jsonObject.getInt("ack");
            String suid = jsonObject.getString("suid");
            String srtmp = jsonObject.getString("srtmp");
            String tuid = jsonObject.getString("tuid");
            String gid = jsonObject.getString("gid");
            Logger.log(TAG, "onRequestLinkResponse ack: " + ack);
            mLinkerCallBack.onStreamerResponse(ack == 1);
            if (ack == 1) {
                mLinkerServerController.startHeartBeat(mLinkerServerController.heartBeatInterval);
            }
        } catch (JSONException e) {
            Logger.log(TAG, "JSONException");
            ThrowableExtension.printStackTrace(e);
        }
    }

    @Override
    public void onGetStreamerInfo(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            // Normalized to 0 or 1; for example, 1 stays 1 and 2 becomes 0.
            int isOpen = jsonObject.getInt("is_open");
            if (isOpen == 1){
                isOpen = 1;
            }else {
                isOpen = 0;
            }
            ip = jsonObject.getString("ip");
            port = jsonObject.getString("port");
            Logger.log(TAG, "ip: " + ip + "port: " + port);

            // Keys are read in order, so if "ack" or "hb" is missing, the host fields are already
            // stored before the exception, and the catch then clears only the UID.
            mHostUID = jsonObject.getString("suid");
            mHostRtmp = jsonObject.getString("srtmp");
            mRoomID = jsonObject.getString("gid");
            int ack = jsonObject.getInt("ack");
            mHeartBeatInterval = jsonObject.getInt("hb");
            Logger.log(TAG, "mHb: " + mHeartBeatInterval);
            if (isOpen != 0) {
                mLinkerServerController.heartBeatInterval = mHeartBeatInterval;
            }
        } catch (JSONException e) {
            // After any parse failure the host UID is empty, so a later requestToLink targets an
            // empty UID.
            mHostUID = "";
            ThrowableExtension.printStackTrace(e);
        }
    }

    public void onLinkExit(String response) {
        Logger.log(TAG, "onLinkExit: " + response);
    }

    public void onError(String errorString) {
        Logger.log(TAG, "onError " + errorString);
    }

    @Override
    public void onReceiveType4Msg(String message) {
        // Parses in two stages. A missing "stop" key only logs and falls through with the object
        // set, while invalid JSON leaves it null and skips the second stage. For example,
        // {"ack":1,...} with no "stop", or with "stop":0, goes on to the ack check.
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(message);
            int stop = jsonObject.getInt("stop");
            if (stop == 1) {
                //zb stop link
                Logger.log(TAG, "zb stop link!");
                mLinkerCallBack.onStreamerQuit();
                return;
            }
        } catch (JSONException e) {
            Logger.warn(TAG, "the field of stop is not exist!");
            ThrowableExtension.printStackTrace(e);
        }
        if (jsonObject != null) {
            try {
                int ack = jsonObject.getInt("ack");
                String suid = jsonObject.getString("suid");
                String srtmp = jsonObject.getString("srtmp");
                String tuid = jsonObject.getString("tuid");
                String gid = jsonObject.getString("gid");
                // ack 1 reports success and any other value reports error -1; if one of the four
                // string keys is missing, neither callback fires.
                if (ack == 1) {
                    //link success
                    mLinkerCallBack.onStreamLinkSuccess();
                } else {
                    //link failure
                    mLinkerCallBack.onError(-1, "主播推流失败");
                }
            } catch (JSONException e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
    }

    /**
     * On success the response becomes the viewer UID, is saved so later requestToLink calls skip
     * the fetch, and the link request goes out with the current host fields. Failures and
     * exceptions report error -1 when a callback is set.
     */
    private FailureCallback mGetUIDCallback = new StringCallback() {

        @Override
        public void onSuccess(String response) {
            Logger.log(TAG, "get uid onSuccess: " + response);
            mFansUID = response;
            saveUID(response);
            mLinkerServerController.requestLink(MessageJson.buildTargetMessage(mFansUID, mHostUID, mHostRtmp, mRoomID));
        }

        @Override
        public void onFailed(int code) {
            Logger.log(TAG, "get uid onFailed");
            if (mLinkerCallBack != null) {
                mLinkerCallBack.onError(-1, "get UID fail");
            }
        }

        @Override
        public void onError(Exception e) {
            Logger.log(TAG, "get uid onError");
            if (mLinkerCallBack != null) {
                mLinkerCallBack.onError(-1, e.getMessage());
            }
        }
    };

}

/*
 * Drives the streamer side of a link. enableLinkRequest registers the host UID and RTMP with the
 * server, fetching and saving a UID first if none is stored. onEnableLinkResponse records the room
 * ID and heartbeat interval and starts the heartbeat on ack 1. Viewer requests arrive at
 * onReceiveLinkRequest, the app answers through responseLinkRequest, and onReceiveType4Msg
 * delivers the viewer's RTMP or a stop. mLinked gates new requests across these callbacks, and the
 * peer ID fields are overwritten by each incoming message.
 */
package com.dravilix.yflinkkit;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.dravilix.yflinkkit.callback.FailureCallback;
import com.dravilix.yflinkkit.callback.StringCallback;
import com.dravilix.yflinkkit.linker.StreamerServerController;
import com.dravilix.yflinkkit.network.Logger;
import com.dravilix.yflinkkit.network.MessageJson;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import org.json.JSONException;
import org.json.JSONObject;

public class YfStreamerKit extends BaseKit implements StreamerServerController.StreamerListener {

    public interface StreamerCallBack {
        void onEnableLinkResult(boolean accept);

        void onLinkerRequest();

        void onLinkerConnected(String linkerRtmp);

        void onLinkerQuit();
    }

    private final String TAG = "Yf_StreamerKit";
    private static final String URL_PATH = "";
    private StreamerServerController mStreamerServerController;
    private StreamerCallBack mStreamerCallBack;
    private String mHostSecondRtmp;
    private String mFansRtmp;
    private String mHostUID;
    private String mFansUID;
    private String mRoomID;
    private final Context mContext;
    private int mHeartBeatInterval;
    /**
     * Set by responseLinkRequest and cleared by stop messages, onLinkerExit, stopLink and release;
     * while it is true, incoming link requests are dropped.
     */
    private boolean mLinked = false;
    private String mHostRtmp;

    /**
     * The host RTMP must be known up front because enableLinkRequest sends it; later incoming
     * messages overwrite it from "trtmp".
     */
    public YfStreamerKit(String hostRTMP, Context appContext) {
        mHostRtmp = hostRTMP;
        mContext = appContext;
        mStreamerServerController = new StreamerServerController(this);
    }

    public void setStreamerCallBack(StreamerCallBack streamerCallBack) {
        mStreamerCallBack = streamerCallBack;
    }

    public void enableLinkRequest() {
        String uid = getUIDFromSharedPreferences();
        if (!TextUtils.isEmpty(uid)) {
            mStreamerServerController.enableLink(MessageJson.buildSuidSrtmp(uid, mHostRtmp));
        } else {
            getLinkUID("dravilix_1.0", mGetUIDCallback);
        }
    }

    private String getUIDFromSharedPreferences() {
        SharedPreferences preferences = mContext.getSharedPreferences("dravilix", Context.MODE_PRIVATE);
        // Unlike YfLinkerKit, the read also sets mHostUID, so later ack and exit messages carry
        // the stored UID; it is empty if none is saved.
        mHostUID = preferences.getString("uid", "");
        Logger.log(TAG, "getUIDFromSharedPreferences: " + mHostUID);
        return mHostUID;
    }

    private void saveUID(String uid) {
        SharedPreferences preferences = mContext.getSharedPreferences("dravilix", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("uid", uid);
        editor.apply();
        Logger.log(TAG, "saveUID " + uid);
    }

    @Override
    protected void release() {
        // The controller is released first, then the pool is shut down, then mLinked is cleared so
        // a fresh link can be accepted.
        Logger.log(TAG, "release");
        mStreamerServerController.requestRelease();
        mExecutor.shutdown();
        mLinked = false;
    }

    public void responseLinkRequest(boolean accept) {
        // mLinked is set before sending, so refusing (false) keeps accepting new requests and
        // accepting blocks them.
        mLinked = accept;
        int ack;
        if (accept) {
            ack = 1;
        } else {
            ack = 2;
        }
        // Accept sends ack 1 and refuse sends ack 2, using the IDs stored by onReceiveLinkRequest.
        mStreamerServerController.requestLink(MessageJson.buildAckMessage(ack, mHostUID, mFansUID, mHostRtmp, mRoomID));
    }

    @Override
    public void onEnableLinkResponse(String acceptResponse) {
        boolean link = false;
        try {
            JSONObject jsonObject = new JSONObject(acceptResponse);
            int ack = jsonObject.getInt("ack");
            mRoomID = jsonObject.getString("gid");
            mHeartBeatInterval = jsonObject.getInt("hb");
            Logger.log(TAG, String.format("ack: %s ,gid: %s,mHb: %s", ack, mRoomID, mHeartBeatInterval));
            // The callback fires only if one is set, but the heartbeat below starts on ack 1
            // either way. A missing "gid" or "hb" throws before both, although a "gid" read before
            // the failure stays stored.
            if (mStreamerCallBack != null) {
                if (ack == 1) {
                    link = true;
                }
                mStreamerCallBack.onEnableLinkResult(link);
            }
            if (ack == 1) {
                mStreamerServerController.startHeartBeat(mHeartBeatInterval);
            }
        } catch (JSONException e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    @Override
    public void onReceiveLinkRequest(String request) {
        // While linked, a new request is ignored and gets no reply.
        if (!mLinked) {
            Logger.log(TAG, "onReceiveLinkRequest " + request);
            try {
                JSONObject jsonObject = new JSONObject(request);
                mFansUID = jsonObject.getString("suid");
                // Overwrites the host UID and RTMP with the request's target fields, so later
                // replies echo what the viewer sent.
                mHostUID = jsonObject.getString("tuid");
                mHostRtmp = jsonObject.getString("trtmp");
                mRoomID = jsonObject.getString("gid");
                if (mStreamerCallBack != null) {
                    mStreamerCallBack.onLinkerRequest();
                }
            } catch (JSONException e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
    }


    @Override
    public void onReceiveType4Msg(String response) {
        Logger.log(TAG, "onReceiveType4Msg: " + response);
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(response);
            // As in YfLinkerKit, a missing "stop" key only logs and falls through; "stop":1 clears
            // mLinked and reports the quit.
            int stop = jsonObject.getInt("stop");
            if (stop == 1) {
                //fans stop link
                Logger.log(TAG, "fans stop link!");
                mLinked = false;
                if (mStreamerCallBack != null) {
                    mStreamerCallBack.onLinkerQuit();
                }
                return;
            }
        } catch (JSONException e) {
            Logger.warn(TAG, "the field of stop is not exist!");
            ThrowableExtension.printStackTrace(e);
        }
        if (jsonObject != null) {
            try {
                // The fields are assigned one by one, so a missing later key leaves the earlier
                // ones overwritten and skips onLinkerConnected.
                mFansUID = jsonObject.getString("suid");
                mFansRtmp = jsonObject.getString("srtmp");
                mHostUID = jsonObject.getString("tuid");
                mHostRtmp = jsonObject.getString("trtmp");
                mRoomID = jsonObject.getString("gid");
                if (mStreamerCallBack != null) {
                    mStreamerCallBack.onLinkerConnected(mFansRtmp);
                }
            } catch (JSONException e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
    }

    public void onLinkerExit(String response) {
        Logger.log(TAG, "onLinkerExit " + response);
        try {
            // All seven keys must be present; if any is missing, neither the quit callback nor the
            // mLinked reset happens.
            JSONObject jsonObject = new JSONObject(response);
            String suid = jsonObject.getString("suid");
            String srtmp = jsonObject.getString("srtmp");
            String tuid = jsonObject.getString("tuid");
            String trtmp = jsonObject.getString("trtmp");
            String gid = jsonObject.getString("gid");
            int isHost = jsonObject.getInt("is_zb");
            int exit = jsonObject.getInt("exit");

            if (mStreamerCallBack != null) {
                mStreamerCallBack.onLinkerQuit();
            }
            mLinked = false;
        } catch (JSONException e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    @Override
    public void exit() {
        exit(true);
    }

    /**
     * true sends the exit message and then fully releases the kit; false only stops the heartbeat,
     * keeps the kit usable and leaves mLinked unchanged.
     */
    public void exit(boolean sendExit) {
        if (sendExit) {
            mStreamerServerController.sendCommonMessage(MessageJson.buildExitMessage(mHostUID, mHostRtmp, mFansUID, mFansRtmp, mRoomID, 1, 1));
            release();
        } else {
            mStreamerServerController.stopHeartBeat();
        }
    }

    public void notifyLinkSuccessfully() {
        // Sends ack 1 with the viewer RTMP received in onReceiveType4Msg, so call it only after
        // onLinkerConnected.
        mStreamerServerController.sendNewRtmp(MessageJson.buildAckFullMessage(1, mHostUID, mHostRtmp, mFansUID, mFansRtmp, mRoomID));
    }

    @Override
    public void stopLink() {
        // The host is listed as sender with true as the last argument, the reverse of the viewer's
        // stopLink; clearing mLinked lets the next request through.
        mStreamerServerController.sendStopLinkMsg(MessageJson.buildStopMessage(mHostUID, mHostRtmp, mFansUID, mFansRtmp, mRoomID, 1, true));
        mLinked = false;
    }

    /**
     * On success the fetched UID is saved and the enable request goes out with it; failures and
     * exceptions are reported as a refused enable, onEnableLinkResult(false).
     */
    private FailureCallback mGetUIDCallback = new StringCallback() {

        @Override
        public void onSuccess(String response) {
            Logger.log(TAG, "get uid onSuccess: " + response);
            mHostUID = response;
            saveUID(mHostUID);
            mStreamerServerController.enableLink(MessageJson.buildSuidSrtmp(mHostUID, mHostRtmp));
        }

        @Override
        public void onFailed(int code) {
            Logger.log(TAG, "get uid onFailed");
            if (mStreamerCallBack != null) {
                mStreamerCallBack.onEnableLinkResult(false);
            }
        }

        @Override
        public void onError(Exception e) {
            Logger.log(TAG, "get uid onError");
            if (mStreamerCallBack != null) {
                mStreamerCallBack.onEnableLinkResult(false);
            }
        }
    };

}

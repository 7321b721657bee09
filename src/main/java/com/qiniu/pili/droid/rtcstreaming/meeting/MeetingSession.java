/*
 * Runs one conference session on top of a static native engine: initEngine and uninitEngine set
 * the engine up once per process, and an instance is then configured with setConferenceOptions,
 * remote views and a mix size. joinRoom authenticates over HTTP on a new thread before joining,
 * joinRoomWithConfig joins directly, and the outcome reaches OnJoinRoomListener once through
 * finishJoinRoom, often from the a callbacks below. While joined, pushed frames pass through
 * publish flags, remote users reported by events are attached to idle RemoteView slots with mix
 * overlays, and mixed output is relayed to the mix callbacks. release stops streaming, leaves and
 * frees the views.
 */
package com.qiniu.pili.droid.rtcstreaming.meeting;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.qiniu.pili.droid.rtcstreaming.ConferenceOptions;
import com.qiniu.pili.droid.rtcstreaming.ConferenceState;
import com.qiniu.pili.droid.rtcstreaming.ConferenceStateListener;
import com.qiniu.pili.droid.rtcstreaming.MemberListener;
import com.qiniu.pili.droid.rtcstreaming.RemoteRenderListener;
import com.qiniu.pili.droid.rtcstreaming.RemoteView;
import com.qiniu.pili.droid.rtcstreaming.StreamStatsListener;
import com.qiniu.pili.droid.rtcstreaming.UserEventListener;
import com.qiniu.pili.droid.rtcstreaming.VideoMixer;
import com.qiniu.pili.droid.rtcstreaming.util.FpsController;
import com.qiniu.pili.droid.rtcstreaming.util.LogUtil;
import com.qiniu.pili.droid.rtcstreaming.util.LogUtil.Logger;
import com.youme.voiceengine.NativeEngine;
import com.youme.voiceengine.a.c;
import com.youme.voiceengine.api;
import com.youme.voiceengine.b_2;
import com.youme.voiceengine.i;
import com.youme.voiceengine.l;
import com.youme.voiceengine.p;
import com.youme.voiceengine.q;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * onRemoteViewReady is empty, so the RemoteView.Listener side does nothing; the q overrides named
 * a at the bottom take the engine events, and setConferenceOptions is the only place this session
 * is passed to api.a, while release passes null.
 */
public final class MeetingSession implements RemoteView.Listener, q {
    private static final String TAG = "MeetingSession";

    /**
     * Held only by joinRoomInternal and leaveRoom, so a background join and a leave cannot run
     * their steps at the same time; every other method runs without it.
     */
    private final Object lock = new Object();
    /**
     * The local picture's place in the mixed frame; setMixVideoSize fills it with the full mix
     * size if setLocalWindowPosition has not run, and startMixDataCallback reads it.
     */
    private Rect localWindowRect;
    /**
     * Pool of render slots kept in insertion order; a slot is idle while its getUserId() is null,
     * and subscribeVideoStream takes the first idle one.
     */
    private ArrayList<RemoteView> remoteViews;
    /**
     * Remote members seen through the member-change callback, kept without duplicates; event 5
     * empties it.
     */
    private List<String> remoteUserIds;
    /**
     * Set by joinChannel before the engine call and never cleared here, so after leaving isInRoom
     * still asks the engine about the last room.
     */
    private String roomId;
    private String localUserId;
    private ConferenceOptions conferenceOptions;
    private VideoMixer videoMixer;
    private boolean farendVoiceLevelEnabled = false;
    /**
     * Guards startMixDataCallback and stopMixDataCallback so repeated calls return 0 without
     * setting the callbacks again.
     */
    private boolean mixDataCallbackEnabled = false;
    private MixAudioDataCallback mixAudioCallback;
    private MixVideoDataCallback mixVideoCallback;
    /**
     * When false, startRtcStreaming and stopRtcStreaming leave video publishing alone and
     * startMixDataCallback skips the mix size, local rect and video callback setup.
     */
    private boolean autoPublish = true;
    /**
     * Volatile because inputVideoFrame and inputAudioFrame read these flags on capture threads
     * while other threads flip them.
     */
    private volatile boolean videoPublishing = false;
    private volatile boolean audioPublishing = false;
    /**
     * These two make the PUBLISH_SUCCESS states fire once per run of good frames; a failed frame
     * or stopRtcStreaming sets them back to false.
     */
    private volatile boolean audioPublishReported = false;
    private volatile boolean videoPublishReported = false;
    /**
     * Static like the engine itself; only initEngine and uninitEngine change it.
     */
    private static volatile boolean initialized = false;
    /**
     * Given the encoding fps in setConferenceOptions; inputVideoFrame skips a frame whenever
     * shouldDropFrame says so.
     */
    private FpsController frameDropper;
    /**
     * -1 means unset; both sizes must be positive for startMixDataCallback to configure the mix,
     * and addOverlayRectF scales fractions by them.
     */
    private int mixVideoWidth = -1;
    private int mixVideoHeight = -1;
    private RemoteRenderListener renderListener;
    private MemberListener memberListener;
    private OnJoinRoomListener joinRoomListener;
    private ConferenceStateListener stateListener;
    private StreamStatsListener statsListener;
    private UserEventListener userEventListener;

    static {
        c.a("pldroid_rtc_streaming");
    }

    /**
     * Returns 0 on success or when already initialized; otherwise it returns the nonzero code from
     * api.init and leaves initialized false, so a later call runs the whole setup again.
     */
    public static int initEngine(Context context, String appKey, String userId, int agent, String mtAddr, String logFilePath) {
        Logger.info(TAG, "init SDK Version: 2.0.1");
        if (initialized) {
            Logger.info(TAG, "already init !");
            return 0;
        }
        c.b(context.getApplicationContext());
        api.setExternalInputMode(true);
        // File logging is set up only when a path is given; setLogLevel sets the same 60, 60
        // engine level for Log.VERBOSE.
        if (logFilePath != null) {
            api.setUserLogPath(logFilePath);
            api.setLogLevel(60, 60);
        }
        int ret = api.init(appKey, userId, agent, mtAddr);
        if (ret != 0) {
            Logger.error(TAG, "failed to initialize engine, error code: " + ret);
            return ret;
        } else {
            // The flag is taken from the engine's own isInited report rather than set to true
            // outright.
            initialized = isEngineInited();
            Logger.info(TAG, "init success !");
        }

        return 0;
    }

    /**
     * Clearing the flag lets a later initEngine run the full setup instead of returning early.
     */
    public static void uninitEngine() {
        Logger.info(TAG, "uninit +");
        api.unInit();
        c.a();
        initialized = false;
        Logger.info(TAG, "uninit -");
    }

    public static boolean isEngineInited(){
        return api.isInited();
    }

    /**
     * autoPublish decides whether this session drives video publishing; the options hold defaults
     * until setConferenceOptions replaces them.
     */
    public MeetingSession(boolean autoPublish) {
        remoteViews = new ArrayList<>();
        remoteUserIds = new ArrayList<>();
        conferenceOptions = new ConferenceOptions();
        frameDropper = new FpsController();
        this.autoPublish = autoPublish;
    }

    public void release() {
        // stopRtcStreaming does nothing once isInRoom is false, so it runs before leaveRoom to
        // stop publishing and detach remote users while the room is still joined.
        stopRtcStreaming();
        leaveRoom();

        // remove all remote views
        for (RemoteView remoteView : remoteViews) {
            remoteView.release();
        }
        remoteViews.clear();
        remoteUserIds.clear();

        // Undoes the api.a(this) made in setConferenceOptions.
        api.a((q) null);
    }

    public boolean isInRoom() {
        // False before any join because roomId is still null; after that the answer comes from the
        // engine for the last room id.
        if (roomId == null) {
            return false;
        }

        Logger.info(TAG, "isInConference = " + api.isInChannel(roomId));
        return api.isInChannel(roomId);
    }

    public void setLocalWindowPosition(int x1, int y1, int x2, int y2) {
        // Arguments follow android Rect as left, top, right, bottom; for example (0, 0, 320, 240)
        // places the local picture at the origin with width 320 and height 240 in the mix.
        localWindowRect = new Rect(x1, y1, x2, y2);
        Logger.info(TAG, "setLocalWindowPosition: " + x1 + ", " + y1 + ", " + x2 + ", " + y2);
    }

    public void addRemoteWindow(RemoteView remoteWindow) {
        // There is no duplicate check, so adding one view twice puts it in the pool twice; the
        // view gets this session as its listener.
        remoteViews.add(remoteWindow);
        remoteWindow.setListener(this);
        Logger.info(TAG, "addRemoteWindow");
    }

    public void setMixVideoSize(int width, int height) {
        mixVideoWidth = width;
        mixVideoHeight = height;
        // localWindowRect is filled only while it is null, so a position set earlier is kept;
        // setMixVideoSize(1280, 720) alone makes the local picture cover (0,0) to (1280,720).
        if(localWindowRect == null) {
            localWindowRect = new Rect(0, 0, mixVideoWidth, mixVideoHeight);
        }
        Logger.info(TAG, "setMixVideoSize: " + width + "" + height);
    }

    // 加入房间，根据 token 请求房间信息
    public void joinRoom(final String userId, final String roomToken, final String token,
                         final OnJoinRoomListener listener) {
        // Returns at once; the auth request and the engine join run on a new thread, so the
        // listener is called from that thread or later from an engine event.
        Logger.info(TAG, "joinRoom...");
        // A null listener is refused because the outcome of the join is reported only through it.
        if (listener == null) {
            throw new IllegalArgumentException("OnJoinRoomListener can't be null !");
        }
        joinRoomListener = listener;

        Logger.info(TAG, "joinRoom: " + userId + ", " + roomToken);
        new Thread(new Runnable() {
            @Override
            public void run() {
                joinRoomInternal(userId, roomToken, token);
            }
        }).start();
    }

    /**
     * Skips the HTTP auth and the lock and joins on the caller's thread with the caller's user
     * type, app id and token; a nonzero engine return reaches the listener before this method
     * returns, and success arrives later with event 2.
     */
    public void joinRoomWithConfig(String appID, String conf, int usertype,String usercode,String token, final OnJoinRoomListener listener) {
        Logger.info(TAG, "joinRoom...");
        if (listener == null) {
            throw new IllegalArgumentException("OnJoinRoomListener can't be null !");
        }
        joinRoomListener = listener;

        Logger.info(TAG, "joinRoom: " + appID + ", " + usercode + ", " + conf);
        joinChannel(usercode,conf,usertype,appID,token);
    }

    private void joinRoomInternal(String userId, String roomToken, String token) {
        // Each early exit reports a code: -4 when the engine is not initialized, 0 when already in
        // the room, -2 for a null argument.
        synchronized (lock) {
            Logger.info(TAG, "joinRoomInternal: " + userId + ", " + roomToken);
            if (!isEngineInited()) {
                Logger.error(TAG, "RTC Engine is not initialized !");
                finishJoinRoom(-4);
                return;
            }

            if (isInRoom()) {
                Logger.warn(TAG, "already joined room !");
                finishJoinRoom(0);
                return;
            }

            if (userId == null || roomToken == null || token == null) {
                Logger.error(TAG, "joinRoom failed, invalid params !");
                joinRoomListener.onJoinRoomFailed(-2);
                return;
            }

            // Trimmed before use, so the id sent in the URL and stored as roomId by joinChannel
            // has no surrounding spaces.
            roomToken = roomToken.trim();
            String domain = "rtc.example:8700";
            // requestRoomInfo calls finishJoinRoom on every path that returns null, and
            // finishJoinRoom clears the listener after its first report, so the 2010 below then
            // finds no listener.
            JSONObject jsonObject = requestRoomInfo(domain, userId, roomToken, token);
            if (jsonObject == null) {
                Logger.error(TAG, "requestRoomInfoByToken failed, response is null !");
                finishJoinRoom(2010);
                return;
            }

            String appKey = null;
            String userRtcToken = null;
            try {
                // A missing key makes getString throw, which the catch reports as 2010.
                appKey = jsonObject.getString("app_key");
                userRtcToken = jsonObject.getString("token");
                if (appKey == null || userRtcToken == null) {
                    Logger.error(TAG, "appKey or token is null !!!");
                    finishJoinRoom(-11);
                    return;
                }
            } catch (JSONException e) {
                finishJoinRoom(2010);
                return;
            }

            Logger.info(TAG, "ok, qiniu auth success !");
            // The app key and engine token come from the auth response, and 5 is passed as the
            // user type on this path.
            joinChannel(userId, roomToken, 5, appKey,userRtcToken);
        }
    }

    // join
    private void joinChannel(String userId, String roomToken, final int type, String appKey,String userRTCToken) {
        // Stored before the engine call so isInRoom, applyDefaultAudioSettings and isLocalUser can
        // use them as soon as events arrive.
        roomId = roomToken;
        localUserId = userId;
        // A null token skips setToken.
        if(userRTCToken != null) {
            api.setToken(userRTCToken);
        }

        int ret = api.joinChannelSingleModeWithAppKey(userId, roomToken, type, appKey);
        // Only a failed call is reported here; success waits for event 2 in the event callback.
        if(ret != 0) {
            finishJoinRoom(ret);
        }
    }

    // leave
    public void leaveRoom() {
        // Takes the same lock as joinRoomInternal, so a leave waits for a running join to finish
        // its steps.
        synchronized (lock) {
            Logger.info(TAG, "leaveRoom: " + localUserId + ", " + roomId);
            if (!isInRoom()) {
                Logger.warn(TAG, "already leaved room !");
                return;
            }

            // remoteUserIds is emptied later, when event 5 arrives.
            api.leaveChannelAll();

        }
    }

    private void applyDefaultAudioSettings() {
        // Runs on event 2, just before success is reported: the speaker is unmuted, the microphone
        // muted, the member list of roomId requested and the volume set to 100.
        api.a();
        api.setSpeakerMute(false);
        api.setMicrophoneMute(true);

        api.getChannelUserList(roomId, -1, true);
        api.setVolume(100);
    }

    public String getRoomId() {
        return roomId;
    }

    public void setLogLevel(int filterLevel) {
        // LogUtil gets every level, but the engine's level is raised only for Log.VERBOSE and
        // never lowered here.
        LogUtil.setLogLevel(filterLevel);
        if (filterLevel == Log.VERBOSE) {
            api.setLogLevel(60, 60);
        }
    }

    public void resumeRoom() {
        // Pausing and resuming act only on the engine channel; the publish flags and the remote
        // slots here are left as they are.
        api.resumeChannel();
    }

    public void pauseRoom() {
        api.pauseChannel();
    }

    public final void setRemoteRenderListener(RemoteRenderListener listener) {
        // The listener fields are read at callback time and every use checks for null, so passing
        // null turns that notification off.
        renderListener = listener;
    }

    public final void setMemberListener(MemberListener listener) {
        memberListener = listener;
    }

    public final void setVideoMixer(VideoMixer videoMixer) {
        this.videoMixer = videoMixer;
    }

    public final void setStateListener(ConferenceStateListener listener) {
        this.stateListener = listener;
    }

    public final void setUserEventListener(UserEventListener listener) {
        this.userEventListener = listener;
    }

    public final void setStatsListener(StreamStatsListener listener) {
        statsListener = listener;
    }

    public final void setMixVideoCallback(MixVideoDataCallback callback) {
        mixVideoCallback = callback;
    }

    public final void setMixAudioCallback(MixAudioDataCallback callback) {
        mixAudioCallback = callback;
    }

    // publish
    public int startVideoPublish() {
        Logger.info(TAG, "startLocalVideoPublish +");
        // Only opens the gate in inputVideoFrame; nothing is sent until frames are pushed.
        videoPublishing = true;
        Logger.info(TAG, "startLocalVideoPublish -");
        return 0;
    }

    public int stopVideoPublish() {
        Logger.info(TAG, "stopLocalVideoPublish +");
        videoPublishing = false;
        // Besides closing the gate, tells NativeEngine that video input stopped; stopping audio
        // makes no such call.
        NativeEngine.stopInputVideoFrame();
        Logger.info(TAG, "stopLocalVideoPublish -");
        return 0;
    }

    public int startAudioPublish() {
        Logger.info(TAG, "startLocalAudioPublish +");
        audioPublishing = true;
        Logger.info(TAG, "startLocalAudioPublish -");
        return 0;
    }


    public int stopAudioPublish() {
        Logger.info(TAG, "stopLocalAudioPublish +");
        audioPublishing = false;
        Logger.info(TAG, "stopLocalAudioPublish -");
        return 0;
    }

    // 开始合流、推流
    public int startRtcStreaming() {
        Logger.info(TAG, "start rtc streaming +");
        // Returns 2002 without touching any flag when not in a room; video is started only with
        // autoPublish, audio always.
        if (!isInRoom()) {
            Logger.error(TAG, "startRTCStreaming failed, not join room !");
            return 2002;
        }

        // also start local publishing
        if (!videoPublishing && autoPublish) {
            startVideoPublish();
        }

        if (!audioPublishing) {
            startAudioPublish();
        }

        Logger.info(TAG, "start rtc streaming success !");
        return 0;
    }

    public int stopRtcStreaming() {
        Logger.info(TAG, "stop rtc streaming");
        // Returns 0 even when not in a room, so release can call it in any state.
        if (!isInRoom()) {
            return 0;
        }

        // also stop local publishing
        if (autoPublish) {
            stopVideoPublish();
        }
        stopAudioPublish();

        // cancel all subscriptions
        for (RemoteView remoteWindow : remoteViews) {
            String userId = remoteWindow.getUserId();
            if (userId != null) {
                unsubscribeVideoStream(userId);
            }
        }

        // Reset so that, after a restart, the first good frames report PUBLISH_SUCCESS again.
        videoPublishReported = false;
        audioPublishReported = false;
        Logger.info(TAG, "stop rtc streaming success !");
        return 0;
    }

    public boolean inputVideoFrame(byte[] frame, int size, int width, int height, int rotation, boolean mirror, int format, long timestamp) {
        Logger.debug(TAG, "inputVideoFrame +");
        // Returns false when not publishing or when the native push fails, and true when the frame
        // was sent or skipped by the fps limiter.
        if (!videoPublishing) {
            return false;
        }

        // A skipped frame counts as handled: the caller sees true and no state change is reported.
        if (frameDropper.shouldDropFrame()) {
            return true;
        }

        // Integer division truncates, so 33,999,999 ns becomes 33 ms.
        timestamp = timestamp / 1000 / 1000/* ns to ms */;
        // NativeEngine takes format before rotation and the mirror flag as 1 or 0, unlike the
        // order of this method's parameters.
        boolean ret = NativeEngine.inputVideoFrame(frame, size, width, height, format, rotation, mirror ? 1 : 0, timestamp);
        if (!ret) {
            Logger.error(TAG, "inputVideoFrame failed, size = " + size);
            // Every failed frame fires VIDEO_PUBLISH_FAILED and sets the report flag back, so the
            // next good frame fires VIDEO_PUBLISH_SUCCESS again.
            notifyConferenceStateChanged(ConferenceState.VIDEO_PUBLISH_FAILED, 0);
            videoPublishReported = false;
            return false;
        }

        // videoPublishing is read again because stopVideoPublish may run on another thread during
        // the native call, and in that case no success is reported.
        if(!videoPublishReported && videoPublishing) {
            notifyConferenceStateChanged(ConferenceState.VIDEO_PUBLISH_SUCCESS, 0);
            videoPublishReported = true;
        }
        Logger.debug(TAG, "inputVideoFrame: pts = " + timestamp + " ms, len = " + size + " bytes ! w = " + width + "" + height + "" + format + ", rotation = " + rotation + ", mirror = " + mirror);
        return true;
    }

    public boolean inputAudioFrame(byte[] frame, int size, long timestamp) {
        Logger.debug(TAG, "inputAudioFrame +");
        // Same gating and success or failure reporting as inputVideoFrame, but no frames are
        // skipped and the timestamp is passed on unchanged.
        if (!audioPublishing) {
            return false;
        }

        boolean ret = NativeEngine.inputAudioFrame(frame, size, timestamp);
        if (!ret) {
            Logger.error(TAG, "inputAudioFrame failed, size = " + size);
            notifyConferenceStateChanged(ConferenceState.AUDIO_PUBLISH_FAILED, 0);
            audioPublishReported = false;
            return false;
        }

        if(!audioPublishReported && audioPublishing) {
            notifyConferenceStateChanged(ConferenceState.AUDIO_PUBLISH_SUCCESS, 0);
            audioPublishReported = true;
        }

        Logger.debug(TAG, "inputAudioFrame: " + size + " bytes, timestamp = " + timestamp);
        return true;
    }

    public int getRemoteUserCount() {
        return remoteUserIds.size();
    }

    public List<String> getRemoteUserIds() {
        // Returns the session's own list rather than a copy, so it changes as members come and go,
        // and edits made through it change the session's state.
        return remoteUserIds;
    }

    public boolean kickoutUserByViewId(String ownerId, int glSurfaceViewId) {
        // Finds the user attached to the slot whose surface view has this id, then kicks that
        // user; false when no occupied slot matches.
        String userId = getUserIdByViewId(glSurfaceViewId);
        if (userId == null) {
            Logger.error(TAG, "kickoutUser no user attached with glSurfaceViewId: " + glSurfaceViewId);
            return false;
        }

        return kickoutUser(ownerId, userId);
    }

    public boolean kickoutUser(String ownerId, String userId) {
        // The user being removed comes first and the owner second; success is a return of 0.
        int ret = api.kickOtherFromChannel(userId, ownerId, 0);
        return ret == 0;
    }

    public void setConferenceOptions(ConferenceOptions options) {
        Logger.info(TAG, "setConferenceOptions +");
        // Returns without storing the options while the engine is not initialized, so this must
        // come after initEngine.
        if(!isEngineInited()) {
            Logger.error(TAG, "unInitialized!!!");
            return;
        }
        conferenceOptions = options;

        frameDropper.setDesiredFps(options.getVideoEncodingFps());

        api.a(this);
        api.setAutoSendStatus(true);

        // LAND sends width then height, and any other orientation swaps them: 640x480 configured
        // becomes 480x640.
        if (conferenceOptions.getVideoEncodingOrientation() == ConferenceOptions.Orientation.LAND) {
            api.setVideoNetResolution(conferenceOptions.getVideoEncodingWidth(),
                    conferenceOptions.getVideoEncodingHeight());
        } else {
            api.setVideoNetResolution(conferenceOptions.getVideoEncodingHeight(),
                    conferenceOptions.getVideoEncodingWidth());
        }
        api.setAudioQuality(0);
        api.setVideoNoFrameTimeout(10000);
        api.setAVStatisticInterval(conferenceOptions.getStreamStatsInterval());
        api.setVideoCodeBitrate(conferenceOptions.getMaxVideoBitrate(),
                conferenceOptions.getMinVideoBitrate());

        api.setVideoHardwareCodeEnable(conferenceOptions.isHWCodecEnabled());

        Logger.info(TAG, "setConferenceOptions -");
    }

    private String getUserIdByViewId(int viewId) {
        // Only occupied slots are compared, so an idle view's id never matches.
        for (RemoteView remoteWindow : remoteViews) {
            String userId = remoteWindow.getUserId();
            if (userId != null) {
                if (remoteWindow.getSurfaceView().getId() == viewId) {
                    return userId;
                }
            }
        }

        return null;
    }

    private RemoteView findIdleRemoteView() {
        // Returns the first idle slot in the order the views were added, or null when all are
        // occupied.
        for (RemoteView remoteWindow : remoteViews) {
            if (remoteWindow.getUserId() == null) {
                return remoteWindow;
            }
        }

        Logger.error(TAG, "no idle remote view holder ");
        return null;
    }

    private RemoteView findRemoteViewByUserId(String userId) {
        for (RemoteView remoteWindow : remoteViews) {
            String user = remoteWindow.getUserId();
            // userId must be non-null here; unsubscribeVideoStream checks that before calling.
            if (user != null && userId.equals(user)) {
                return remoteWindow;
            }
        }

        Logger.error(TAG, "remote view holder not found: " + userId);
        return null;
    }

    // 订阅远端视频流并绘制到视频窗口
    public boolean subscribeVideoStream(String userId) {
        // Called by the app and by event 200; returns false when userId is null, the session is
        // not in a room, or no slot is idle.
        Logger.info(TAG, "subscribe remote video streaming: " + userId);
        if (userId == null) {
            Logger.error(TAG, "subscribeVideoStream failed: userId is null !");
            return false;
        }

        if (!isInRoom()) {
            Logger.error(TAG, "subscribeVideoStream failed: not in conference !");
            return false;
        }

        RemoteView remoteWindow = findIdleRemoteView();
        if (remoteWindow == null) {
            Logger.error(TAG, "subscribeVideoStream failed: no idle window");
            return false;
        }

        // The overlay goes into the mix before the view is attached, using the rect configured on
        // that slot.
        addRemoteWindowOverlay(remoteWindow, userId);
        int renderId = remoteWindow.attachUser(userId);
        // The visibility change is posted to the main thread because this can run on an engine
        // callback thread.
        setRemoteViewState(remoteWindow, View.VISIBLE);
        if (renderListener != null) {
            renderListener.onRemoteWindowAttached(remoteWindow, userId);
        }
        Logger.info(TAG, "render id = " + renderId + ", user = " + userId);
        return true;
    }

    // 取消订阅远端视频流
    public boolean unsubscribeVideoStream(String userId) {
        // Returns false when no slot shows the user, so repeated calls change nothing; the overlay
        // is removed before the slot is freed.
        Logger.info(TAG, "unsubscribe remote video streaming: " + userId);
        if (userId == null) {
            Logger.error(TAG, "subscribeVideoStream failed: userId is null !");
            return false;
        }

        RemoteView remoteWindow = findRemoteViewByUserId(userId);
        if (remoteWindow == null) {
            return false;
        }

        removeOverlayRect(userId);

        remoteWindow.detachUser();
        setRemoteViewState(remoteWindow, View.INVISIBLE);
        if (renderListener != null) {
            renderListener.onRemoteWindowDetached(remoteWindow, userId);
        }

        Logger.info(TAG, "unsubscribe remote video streaming success: " + userId);
        return true;
    }

    private boolean isLocalUser(String userId) {
        // False while localUserId is still null, because equals(null) is false; userId itself must
        // be non-null.
        return userId.equals(localUserId);
    }

    @Override
    public void onRemoteViewReady(RemoteView view) {
    }

    public int setSpeakerMuted(boolean muted) {
        Logger.info(TAG, "setSpeakerMuted: " + muted);
        api.setSpeakerMute(muted);
        return 0;
    }

    public boolean isSpeakerMuted() {
        return api.getSpeakerMute();
    }

    public int setFarendVoiceLevelEnabled(boolean enabled) {
        farendVoiceLevelEnabled = enabled;
        // 10 is passed while enabled and 0 when disabled, and the engine's return value is handed
        // back.
        return farendVoiceLevelEnabled ? api.setFarendVoiceLevelCallback(10) : api.setFarendVoiceLevelCallback(0);
    }

    // internal

    private void addRemoteWindowOverlay(RemoteView remoteWindow, String userId) {
        // An absolute Rect is used over a fractional RectF when a view has both; with neither, the
        // user is still attached but gets no place in the mix.
        if (remoteWindow.getMixOverlayRect() != null) {
            addOverlayRect(remoteWindow.getMixOverlayRect(), userId);
        } else if (remoteWindow.getMixOverlayRectF() != null) {
            addOverlayRectF(remoteWindow.getMixOverlayRectF(), userId);
        } else {
            Logger.error(TAG, "Please config mix overlay rect !");
        }
    }

    private void addOverlayRect(Rect rect, String userId) {
        if (rect == null) {
            Logger.error(TAG, "addRemoteWindowOverlayRect failed, invalid params !");
            return;
        }

        // Rect holds right and bottom, so width() and height() are passed, with a fixed z-order of
        // 0.
        l.a(userId, rect.left, rect.top, 0/* z-order */, rect.width(), rect.height());
        Logger.info(TAG, "addRemoteWindowOverlayRect: userid: " + userId + ", " + rect.left + "," + rect.top + "," + rect.width() + "," + rect.height());
    }

    private void addOverlayRectF(RectF rect, String userId) {
        if (rect == null) {
            Logger.error(TAG, "addRemoteWindowOverlayRect failed, invalid params !");
            return;
        }

        // Fractions of the mix size, truncated by the casts: with 1280x720 and RectF(0.5, 0.25,
        // 1.0, 0.75) this gives x 640, y 180, w 640, h 360; it needs setMixVideoSize first, since
        // the sizes start at -1.
        int x = (int) (rect.left * mixVideoWidth);
        int y = (int) (rect.top * mixVideoHeight);
        int w = (int) (rect.width() * mixVideoWidth);
        int h = (int) (rect.height() * mixVideoHeight);
        l.a(userId, x, y, 0, w, h);
        Logger.info(TAG, "addRemoteWindowOverlayRectF: " + x + "," + y + "," + w + "," + h);
    }

    private void removeOverlayRect(String userId) {
        l.a(userId);
        Logger.info(TAG, "removeRemoteWindowOverlayRect: " + userId);
    }

    private void setRemoteViewState(final RemoteView remoteView, final int state) {
        // A Handler on the main looper posts the change, so it happens after this method returns.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                remoteView.setVisibility(state);
            }
        });
    }

    private void notifyConferenceStateChanged(ConferenceState state, int extra) {
        Logger.info(TAG, "notifyConferenceStateChanged: " + state + ", extra = " + extra);
        // The listener runs on whatever thread reported the state, for example a capture thread
        // inside inputVideoFrame.
        if (stateListener != null) {
            stateListener.onConferenceStateChanged(state, extra);
        }
    }

    public boolean isMixDataCallbackEnabled() {
        return mixDataCallbackEnabled;
    }

    // 合流数据回调
    public int startMixDataCallback() {
        Logger.info(TAG, "setMixDataCallbackEnabled +");
        // Returns 0 in every case, including when the callbacks are already started.
        if (mixDataCallbackEnabled) {
            Logger.warn(TAG, "setMixDataCallbackEnabled failed, callback already started !");
            return 0;
        }

        // Runs only with autoPublish and a positive mix size; localWindowRect is non-null then,
        // because setMixVideoSize filled it if it was empty.
        if (autoPublish && mixVideoWidth > 0 && mixVideoHeight > 0) {
            l.a(mixVideoWidth, mixVideoHeight);
            l.a(localUserId, localWindowRect.left, localWindowRect.top, 0, localWindowRect.width(), localWindowRect.height());
            Logger.info(TAG, "setMixerMainVideo: " + mixVideoWidth + "" + mixVideoHeight);
        }

        if (autoPublish) {
            l.a(videoFrameCallback);
        }

        // The audio callback is set whether or not autoPublish is on.
        b_2.a(audioFrameCallback);

        mixDataCallbackEnabled = true;
        Logger.info(TAG, "setMixDataCallbackEnabled success !");
        return 0;
    }

    // 合流数据回调
    public int stopMixDataCallback() {
        Logger.info(TAG, "setMixDataCallbackDisabled +");
        // Mirrors the start: the video callback is cleared only with autoPublish and the audio one
        // always; returns 0 even when already stopped.
        if (!mixDataCallbackEnabled) {
            Logger.warn(TAG, "setMixDataCallbackDisabled failed, callback already stopped !");
            return 0;
        }

        if (autoPublish) {
            l.a((l.a_2)null);
            Logger.info(TAG, "clearMixerVideos !");
        }

        b_2.a((p) null);
        mixDataCallbackEnabled = false;
        Logger.info(TAG, "setMixDataCallbackDisabled success !");
        return 0;
    }

    /**
     * Only the mixed audio, the three-argument a, reaches mixAudioCallback; per-user frames are
     * logged and dropped.
     */
    private p audioFrameCallback = new p() {
        @Override
        public void a(byte[] data, int len, long timestamp) {
            Logger.debug(TAG, "onAudioFrameMixed len = " + len + "" + timestamp);

            if(mixAudioCallback != null) {
                mixAudioCallback.onAudioMixData(data, len, timestamp);
            }
        }

        @Override
        public void a(String userId, byte[] data, int len, long timestamp) {
            Logger.debug(TAG, "onAudioFrameCallback user = " + userId + ", len = " + len + "" + timestamp);
        }
    };

    /**
     * Per-user frames are only logged; mixed frames reach mixVideoCallback when both sizes are
     * positive, always with format 0 and mirror false.
     */
    private l.a_2 videoFrameCallback = new l.a_2() {
        @Override
        public void a(String userId, byte[] data, int len, int width, int height, int rotation, long timestamp) {
            Logger.debug(TAG, "onVideoFrameCallback user: " + userId + ", len = " + len + ", width = " + width + ", height = " + height + "" + rotation + "" + timestamp);
        }

        @Override
        public void a(byte[] data, int len, int width, int height, int rotation, long timestamp) {
           Logger.debug(TAG, "onVideoFrameMixed len = " + len + ", width = " + width + ", height = " + height + "" + rotation + "" + timestamp);
            if(mixVideoCallback != null && width > 0 && height > 0) {
                mixVideoCallback.onVideoMixData(data, width, height, 0, false, rotation,timestamp );
            }
        }
    };

    private void notifyRemoteStats(String userId, int type, int value) {
        if (statsListener != null) {
            statsListener.onStreamStatsChanged(userId, type, value);
        }
    }

    /**
     * One-shot: the stored listener hears a single outcome and is then cleared, so later calls,
     * such as a second failure code or event 2 after a reported failure, do nothing until the next
     * join stores a listener.
     */
    private void finishJoinRoom(int errCode) {
        if (joinRoomListener != null) {
            if (errCode == 0) {
                joinRoomListener.onJoinRoomSuccess();
            } else {
                joinRoomListener.onJoinRoomFailed(errCode);
            }
            joinRoomListener = null;
        }
    }

    private JSONObject requestRoomInfo(String domain, String userId, String roomToken, String token) {
        // Each value is URL-encoded, so spaces or reserved characters in the ids and token cannot
        // break the path or the query.
        String url = "http://" + domain + "/v1/rooms/" + Uri.encode(roomToken) + "/auth?user=" + Uri.encode(userId) + "&token=" + Uri.encode(token);
        Logger.info(TAG, "do auth...");

        int responseCode = -1;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            // Only connecting has a timeout; a SocketTimeoutException goes to the 2012 branch.
            connection.setConnectTimeout(10000);
            responseCode = connection.getResponseCode();
            Logger.info(TAG, "auth response code: " + responseCode);
            if (responseCode == HttpURLConnection.HTTP_OK) {
                int contentLength = connection.getContentLength();
                // The body must declare a positive Content-Length; an unknown length (-1) or 0 is
                // reported as 2011.
                if(contentLength<=0){
                    Logger.error(TAG, "requestRoomInfoByToken failed, ContentLength: " + contentLength);
                    finishJoinRoom(2011);
                    return null;
                }
                InputStream is = connection.getInputStream();//根据响应获取服务器返回的信息
                ByteArrayOutputStream out = new ByteArrayOutputStream();//按实际收到的数据增长
                byte[] buffer = new byte[4096];//分块读取的缓冲区
                // 读取网络数据内容，直到达到网络数据的长度或流结束
                int received = 0;
                int n;
                // Reads at most the declared length in chunks of up to 4096 bytes and stops early
                // at end of stream; 10000 bytes arrive as 4096, 4096 and 1808.
                while (received < contentLength && (n = is.read(buffer, 0, Math.min(buffer.length, contentLength - received))) > 0) {
                    out.write(buffer, 0, n);
                    received += n;
                }
                is.close();//关闭流
                if(received<=0){

                    Logger.error(TAG, "requestRoomInfoByToken failed, InputStream read failed !" );
                    finishJoinRoom(2011);
                    return null;
                }
                // Decodes the received bytes with the platform default charset; a body that is not
                // JSON throws and is reported as 2010.
                String jsonStr = new String(out.toByteArray(), 0, received);
                return new JSONObject(jsonStr);
            } else if (responseCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                // Status mapping: 400 gives 2006, 401 gives 2007, 612 or 404 gives 2008, and any
                // other status gives 2001; each then returns null.
                Logger.error(TAG, "requestRoomInfoByToken failed, responseCode: " + responseCode);
                finishJoinRoom(2006);
            } else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                Logger.error(TAG, "requestRoomInfoByToken failed, responseCode: " + responseCode);
                finishJoinRoom(2007);
            } else if (responseCode == 612 || responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                Logger.error(TAG, "requestRoomInfoByToken failed, responseCode: " + responseCode);
                finishJoinRoom(2008);
            } else {
                Logger.error(TAG, "requestRoomInfoByToken failed, responseCode: " + responseCode);
                finishJoinRoom(2001);
            }
        } catch (MalformedURLException e) {
            // MalformedURLException and SocketTimeoutException are subclasses of IOException, so
            // they are caught first to keep their own codes 2009 and 2012; other IO errors give
            // 2011 and anything else gives -1000.
            Logger.error(TAG, "requestRoomInfoByToken failed:" + e.getMessage());
            finishJoinRoom(2009);
        } catch (SocketTimeoutException e) {
            Logger.error(TAG, "requestRoomInfoByToken failed:" + e.getMessage());
            finishJoinRoom(2012);
        } catch (JSONException e) {
            Logger.error(TAG, "requestRoomInfoByToken failed:" + e.getMessage());
            finishJoinRoom(2010);
        } catch (IOException e) {
            Logger.error(TAG, "requestRoomInfoByToken failed:" + e.getMessage());
            finishJoinRoom(2011);
        } catch (Exception e) {
            Logger.error(TAG, "requestRoomInfoByToken failed:" + e.getMessage());
            finishJoinRoom(-1000);
        }

        return null;
    }

    public interface MixVideoDataCallback {
        void onVideoMixData(byte[] data, int width, int height, int format, boolean mirror, int rotation,long ptsMs);
    }

    public interface MixAudioDataCallback {
        void onAudioMixData(byte[] data, int size, long timeStampMs);
    }

    /**
     * finishJoinRoom delivers one of these per join attempt; null arguments in joinRoomInternal
     * call onJoinRoomFailed(-2) directly.
     */
    public interface OnJoinRoomListener {
        void onJoinRoomSuccess();

        void onJoinRoomFailed(int errCode);
    }

    // engine event callback
    @Override
    public void a(int eventType, int errorCode, String channel, Object param) {
        // For events 64, 67, 200 and 208, param's string form is used as a remote user id.
        Logger.info(TAG, "onEvent: " + eventType + ", " + errorCode + ", " + channel + ", " + param);
        switch (eventType) {
            case 2: // joined room
                // Default audio settings are applied before the success callback, so they are
                // already in place when the listener runs.
                applyDefaultAudioSettings();
                finishJoinRoom(0);
                break;
            case 3: // join failed
                finishJoinRoom(errorCode);
                break;
            case 5: // left all rooms
                remoteUserIds.clear();
                break;
            case 10: // reconnecting
                if(stateListener != null) {
                    stateListener.onConferenceStateChanged(ConferenceState.RECONNECTING, 0);
                }
                break;
            case 11: // reconnect result
                if(stateListener != null) {
                    if(errorCode == 0) {
                        stateListener.onConferenceStateChanged(ConferenceState.RECONNECTED, errorCode);
                    } else {
                        stateListener.onConferenceStateChanged(ConferenceState.RECONNECT_FAIL, errorCode);
                    }
                }
                break;
            case 64:
                // Event 64 unsubscribes only when errorCode is 0; event 67 below does it
                // regardless.
                if (errorCode == 0) {
                    unsubscribeVideoStream(param.toString());
                }
                break;
            case 65: // kicked out by host
                notifyConferenceStateChanged(ConferenceState.USER_KICKOUT_BY_HOST, 0);
                break;
            case 66:
                // Forwards param's text and errorCode unchanged.
                if(userEventListener != null) {
                    userEventListener.onUserEvent(param.toString(), errorCode);
                }
                break;
            case 67: {
                unsubscribeVideoStream(param.toString());
                break;
            }
            case 200: // remote user video on
                if (param != null) {
                    if (renderListener != null) {
                        // The app hears onRemoteVideoOn before the stream is attached to a slot,
                        // so onRemoteWindowAttached follows it.
                        renderListener.onRemoteVideoOn(param.toString());
                    }
                    subscribeVideoStream(param.toString());
                }
                break;
            case 208: // remote user video off
                if (param != null) {
                    Logger.info(TAG, param.toString() + " video off");
                    unsubscribeVideoStream(param.toString());
                }
                break;
            default:
                break;
        }
    }

    // message callback
    @Override
    public void a(int eventType, int errorCode, String channel, String message) {

    }

    // member change callback
    @Override
    public void a(String channel, i[] info, boolean isUpdate) {
        // Keeps remoteUserIds in step with the engine's member list and tells memberListener about
        // joins and leaves.
        Logger.info(TAG, "onMemberChange: channel id = " + channel + ", isUpdate = " + isUpdate + ", " + info);
        if (info == null) {
            return;
        }

        for (int index = 0; index < info.length; index++) {
            i userInfo = info[index];

            // When isUpdate is false the local user is skipped; in an update it is handled like
            // any other entry.
            if (!isUpdate && isLocalUser(userInfo.a)) {
                continue;
            }

            // When b is true, a is added only once and onUserJoinConference fires only for a new
            // entry; duplicates are ignored.
            if (userInfo.b) {
                if (!remoteUserIds.contains(userInfo.a)) {
                    remoteUserIds.add(userInfo.a);
                    Logger.info(TAG, "onMemberChange: join room: channel id = " + channel + ", user id = " + userInfo.a + " count = " + remoteUserIds.size());
                    if (memberListener != null) {
                        memberListener.onUserJoinConference(userInfo.a);
                    }
                }
            } else {
                // Otherwise a is removed, its slot is freed if it had one, and
                // onUserLeaveConference fires even when a was never in the list.
                remoteUserIds.remove(userInfo.a);
                unsubscribeVideoStream(userInfo.a);
                Logger.info(TAG, "onMemberChange: leave room: channel id = " + channel + ", user id = " + userInfo.a + " count = " + remoteUserIds.size());
                if (memberListener != null) {
                    memberListener.onUserLeaveConference(userInfo.a);
                }
            }
        }
    }


    // conference info callback
    @Override
    public void a(int code, String channel, String infoFirst, String infoSecond, String extraInfo) {

    }

    // stream stats callback
    @Override
    public void a(int evtType, String userId, int value) {
        Logger.debug(TAG, "stream stats changed: type = " + evtType + " userId = " + userId + " value = " + value);
        // Types 1 through 5 are forwarded with the same number; any other type is dropped.
        switch (evtType) {
            case 1:
                notifyRemoteStats(userId, 1, value);
                break;
            case 2:
                notifyRemoteStats(userId, 2, value);
                break;
            case 3:
                notifyRemoteStats(userId, 3, value);
                break;
            case 4:
                notifyRemoteStats(userId, 4, value);
                break;
            case 5:
                notifyRemoteStats(userId, 5, value);
                break;
            default:
                break;
        }
    }
}

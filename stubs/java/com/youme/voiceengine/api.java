package com.youme.voiceengine;

import java.util.List;

/**
 * Stand-in: the voice engine's API, a plain in-process engine. init makes it ready; it is in one
 * channel at a time (ChannelServer keeps the members), reports to the registered q (event 2 on a
 * join, the member list on getChannelUserList, member changes after that when asked for, event 5
 * on leaving, 65 when kicked out), takes frames while in a channel (NativeEngine) and keeps the
 * speaker mute. The token, log, volume and encoding settings change nothing here (no media is
 * carried), so they are taken and dropped. Events come on the calling thread.
 */
public final class api {
    static final int ERR_NOT_INIT = -1;
    static final int ERR_INVALID_PARAM = -2;
    static final int ERR_WRONG_STATE = -7;

    private static final Object lock = new Object();
    private static volatile boolean inited;
    private static volatile q callback;
    private static String localUser;
    private static String channel;
    private static boolean notifyMemberChange;
    private static boolean paused;
    private static boolean speakerMute;

    private api() {
    }

    public static int init(String key, String userId, int agent, String serverAddress) {
        if (key == null || key.isEmpty()) {
            return ERR_INVALID_PARAM;
        }
        inited = true;
        return 0;
    }

    public static void unInit() {
        leaveChannelAll();
        inited = false;
    }

    public static boolean isInited() {
        return inited;
    }

    /** Registers the event callback (null removes it). */
    public static void a(q eventCallback) {
        callback = eventCallback;
    }

    public static void setToken(String userToken) {
    }

    /** Enters channel as userId, leaving the channel it was in; event 2 follows. */
    public static int joinChannelSingleModeWithAppKey(String userId, String channelId, int userRole, String key) {
        if (!inited) {
            return ERR_NOT_INIT;
        }
        if (userId == null || userId.isEmpty() || channelId == null || channelId.isEmpty()) {
            return ERR_INVALID_PARAM;
        }
        synchronized (lock) {
            if (channel != null) {
                ChannelServer.exit(channel, localUser);
            }
            ChannelServer.enter(channelId, userId);
            localUser = userId;
            channel = channelId;
            notifyMemberChange = false;
            paused = false;
        }
        event(2, 0, channelId, userId);
        return 0;
    }

    public static boolean isInChannel(String channelId) {
        synchronized (lock) {
            return channelId != null && channelId.equals(channel);
        }
    }

    /** Sends the member list (maxCount -1 for all) and, if notifyChanges, member changes later. */
    public static int getChannelUserList(String channelId, int maxCount, boolean notifyChanges) {
        if (!isInChannel(channelId)) {
            return ERR_WRONG_STATE;
        }
        synchronized (lock) {
            notifyMemberChange = notifyChanges;
        }
        List<String> members = ChannelServer.members(channelId);
        int n = maxCount < 0 ? members.size() : Math.min(maxCount, members.size());
        i[] list = new i[n];
        for (int k = 0; k < n; k++) {
            list[k] = new i(members.get(k), true);
        }
        q cb = callback;
        if (cb != null) {
            cb.a(channelId, list, false);
        }
        return 0;
    }

    /** Leaves the channel; event 5 follows. */
    public static int leaveChannelAll() {
        String left;
        synchronized (lock) {
            left = channel;
            if (left == null) {
                return ERR_WRONG_STATE;
            }
            ChannelServer.exit(left, localUser);
            channel = null;
            notifyMemberChange = false;
        }
        event(5, 0, left, null);
        return 0;
    }

    /** Asks the server to remove userId from this engine's channel (the ban time is not kept). */
    public static int kickOtherFromChannel(String userId, String ownerId, int banSeconds) {
        String current;
        synchronized (lock) {
            current = channel;
        }
        if (current == null) {
            return ERR_WRONG_STATE;
        }
        return ChannelServer.kick(current, userId, ownerId) ? 0 : ERR_INVALID_PARAM;
    }

    public static void pauseChannel() {
        synchronized (lock) {
            paused = channel != null;
        }
    }

    public static void resumeChannel() {
        synchronized (lock) {
            paused = false;
        }
    }

    /** Frames are taken while in a channel that is not paused. */
    static boolean acceptsInput() {
        synchronized (lock) {
            return inited && channel != null && !paused;
        }
    }

    static boolean isLocal(String channelId, String userId) {
        synchronized (lock) {
            return channelId.equals(channel) && userId.equals(localUser);
        }
    }

    static void event(int type, int error, String channelId, Object param) {
        q cb = callback;
        if (cb != null && (type == 5 || isInChannel(channelId))) {
            cb.a(type, error, channelId, param);
        }
    }

    static void memberChanged(String channelId, String userId, boolean joined) {
        boolean notify;
        synchronized (lock) {
            notify = notifyMemberChange && channelId.equals(channel);
        }
        q cb = callback;
        if (notify && cb != null) {
            cb.a(channelId, new i[]{new i(userId, joined)}, true);
        }
    }

    static void kicked(String channelId, String byUserId) {
        event(65, 0, channelId, byUserId);
        synchronized (lock) {
            if (channelId.equals(channel)) {
                channel = null;
                notifyMemberChange = false;
            }
        }
    }

    /** Audio settings the session applies after joining; the stand-in keeps nothing for it. */
    public static void a() {
    }

    public static void setExternalInputMode(boolean external) {
    }

    public static void setUserLogPath(String path) {
    }

    public static void setLogLevel(int consoleLevel, int fileLevel) {
    }

    public static void setSpeakerMute(boolean mute) {
        speakerMute = mute;
    }

    public static boolean getSpeakerMute() {
        return speakerMute;
    }

    public static void setMicrophoneMute(boolean mute) {
    }

    public static void setVolume(int vol) {
    }

    public static int setFarendVoiceLevelCallback(int maxLevel) {
        return 0;
    }

    public static void setAutoSendStatus(boolean auto) {
    }

    public static void setVideoNetResolution(int width, int height) {
    }

    public static void setAudioQuality(int quality) {
    }

    public static void setVideoNoFrameTimeout(int timeoutMs) {
    }

    public static void setAVStatisticInterval(int intervalMs) {
    }

    public static void setVideoCodeBitrate(int max, int min) {
    }

    public static void setVideoHardwareCodeEnable(boolean enable) {
    }
}

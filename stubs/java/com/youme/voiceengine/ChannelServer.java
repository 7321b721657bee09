package com.youme.voiceengine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in: the voice engine's channel server, in process. It keeps the members of each channel
 * and sends the local engine (api) what a server would: members joining and leaving, a user's
 * video going on or off, kick-outs. The local engine enters and leaves through it; other users
 * (driven by hand or by tests) through join and video.
 */
public final class ChannelServer {
    private static final Map<String, Set<String>> channels = new HashMap<>();

    private ChannelServer() {
    }

    /** A remote user enters channel; the local engine hears of it if it is there. */
    public static void join(String channel, String userId) {
        if (enter(channel, userId)) {
            api.memberChanged(channel, userId, true);
        }
    }

    /** A member turns its video on or off: event 200 or 208 with the user id. */
    public static boolean video(String channel, String userId, boolean on) {
        if (!members(channel).contains(userId)) {
            return false;
        }
        api.event(on ? 200 : 208, 0, channel, userId);
        return true;
    }

    /** Removes userId from channel on byUserId's word; a kicked local engine gets event 65. */
    public static boolean kick(String channel, String userId, String byUserId) {
        if (!exit(channel, userId)) {
            return false;
        }
        if (api.isLocal(channel, userId)) {
            api.kicked(channel, byUserId);
        } else {
            api.memberChanged(channel, userId, false);
        }
        return true;
    }

    static synchronized boolean enter(String channel, String userId) {
        return channels.computeIfAbsent(channel, k -> new LinkedHashSet<>()).add(userId);
    }

    static synchronized boolean exit(String channel, String userId) {
        Set<String> members = channels.get(channel);
        if (members == null || !members.remove(userId)) {
            return false;
        }
        if (members.isEmpty()) {
            channels.remove(channel);
        }
        return true;
    }

    static synchronized List<String> members(String channel) {
        Set<String> members = channels.get(channel);
        return members == null ? new ArrayList<String>() : new ArrayList<>(members);
    }
}

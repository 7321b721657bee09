package com.youme.voiceengine;

/**
 * Stand-in: the voice engine's event callback, as MeetingSession implements it (see api).
 */
public interface q {
    /** An engine event: 2 joined, 3 join failed, 5 left all channels, 65 kicked out, 200/208 a user's video on/off. */
    void a(int eventType, int errorCode, String channel, Object param);

    /** A channel message. */
    void a(int eventType, int errorCode, String channel, String message);

    /** Members: the whole list (isUpdate false, the local user included) or changes (isUpdate true). */
    void a(String channel, i[] members, boolean isUpdate);

    /** Channel information. */
    void a(int code, String channel, String infoFirst, String infoSecond, String extraInfo);

    /** Stream statistics of a user. */
    void a(int statsType, String userId, int value);
}

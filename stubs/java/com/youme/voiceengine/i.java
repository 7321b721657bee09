package com.youme.voiceengine;

/**
 * Stand-in: a channel member as the voice engine reports it: the user id and whether the user is
 * in the channel (false when leaving).
 */
public class i {
    public String a;
    public boolean b;

    public i(String userId, boolean joined) {
        a = userId;
        b = joined;
    }
}

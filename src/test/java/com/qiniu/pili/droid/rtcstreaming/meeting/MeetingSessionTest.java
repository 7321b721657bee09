/*
 * Drives MeetingSession against its engine, a RoomAuthServer for token joins, and ChannelServer
 * calls that act as other room members. Join turns the asynchronous join callback into a queued
 * result the test waits for. The tests cover joins by token and by config, publishing and mixing
 * of input frames with frame-rate dropping, a remote user's video binding a RemoteView, kicking
 * users out, and failures before init or outside a room.
 */
package com.qiniu.pili.droid.rtcstreaming.meeting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.View;

import com.qiniu.pili.droid.rtcstreaming.ConferenceOptions;
import com.qiniu.pili.droid.rtcstreaming.ConferenceState;
import com.qiniu.pili.droid.rtcstreaming.MemberListener;
import com.qiniu.pili.droid.rtcstreaming.RemoteView;
import com.youme.voiceengine.ChannelServer;
import com.youme.voiceengine.l;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.RoomAuthServer;

@RunWith(RobolectricTestRunner.class)
public class MeetingSessionTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Uses 0 for success, alongside the failure codes; result() fails if nothing arrives within 10
     * s.
     */
    private static final class Join implements MeetingSession.OnJoinRoomListener {
        final BlockingQueue<Integer> results = new LinkedBlockingQueue<>();

        @Override
        public void onJoinRoomSuccess() {
            results.add(0);
        }

        @Override
        public void onJoinRoomFailed(int errCode) {
            results.add(errCode);
        }

        int result() throws InterruptedException {
            Integer r = results.poll(10, TimeUnit.SECONDS);
            assertNotNull(r);
            return r;
        }
    }

    /**
     * The engine is reached through static calls, so it is uninitialized after every test to keep
     * state out of the next one.
     */
    @After
    public void tearDown() {
        MeetingSession.uninitEngine();
    }

    @Test
    public void joinsByTokenThroughRoomServerAndWithConfig() throws Exception {
        // initEngine answers 0 on success; the same key1 is given to the auth server below.
        assertEquals(0, MeetingSession.initEngine(context, "key1", "alice", 0, "", null));
        MeetingSession session = new MeetingSession(true);
        session.setConferenceOptions(new ConferenceOptions());
        Join join = new Join();
        try (RoomAuthServer server = new RoomAuthServer(RoomAuthServer.PORT, "key1")) {
            // a base64 token: '+', '/' and '=' reach the server as they are
            server.addRoom("room-a", "c2Vj+cmV0/=");
            // A session of its own: a refused join's thread still touches its session after the report.
            MeetingSession refused = new MeetingSession(true);
            // A wrong token is refused with 2007 and leaves that session outside the room.
            refused.joinRoom("alice", "room-a", "wrong", join);
            assertEquals(2007, join.result());
            assertFalse(refused.isInRoom());
            session.joinRoom("alice", "room-a", "c2Vj+cmV0/=", join);
            assertEquals(0, join.result());
        }
        // Membership outlasts the auth server, which is closed by now.
        assertTrue(session.isInRoom());
        assertEquals("room-a", session.getRoomId());

        session.leaveRoom();
        assertFalse(session.isInRoom());
        // Joining by config succeeds with no auth server running: room-b, user bob, token
        // rtc-token.
        session.joinRoomWithConfig("key1", "room-b", 5, "bob", "rtc-token", join);
        assertEquals(0, join.result());
        assertTrue(session.isInRoom());
        // the engine joined as bob: the room's owner can remove him
        assertTrue(ChannelServer.kick("room-b", "bob", "carol"));
        // The kick also ends this session's membership.
        assertFalse(session.isInRoom());
        session.release();
    }

    @Test
    public void publishesDropsSubscribesMixesAndKicksOut() throws Exception {
        MeetingSession.initEngine(context, "key1", "alice", 0, "", null);
        MeetingSession session = new MeetingSession(true);
        ConferenceOptions options = new ConferenceOptions();
        // The 15 fps target is what the fast frames below are measured against.
        options.setVideoEncodingFps(15);
        session.setConferenceOptions(options);
        List<ConferenceState> states = new ArrayList<>();
        session.setStateListener((state, extra) -> states.add(state));
        List<String> members = new ArrayList<>();
        session.setMemberListener(new MemberListener() {
            @Override
            public void onUserJoinConference(String userId) {
                members.add("+" + userId);
            }

            @Override
            public void onUserLeaveConference(String userId) {
                members.add("-" + userId);
            }
        });
        // Starts invisible; it is expected to show only while a remote user's video is bound to
        // it.
        GLSurfaceView surface = new GLSurfaceView(context);
        surface.setVisibility(View.INVISIBLE);
        RemoteView view = new RemoteView(surface);
        // Right 170 and bottom 140 give a 160x120 overlay at (10, 20); these figures reappear in
        // the array checked when dave's video starts.
        view.setMixOverlayRect(new Rect(10, 20, 170, 140));
        session.addRemoteWindow(view);
        session.setMixVideoSize(640, 480);
        List<Integer> mixedWidths = new ArrayList<>();
        List<byte[]> mixedAudio = new ArrayList<>();
        session.setMixVideoCallback((data, w, h, format, mirror, rotation, pts) -> mixedWidths.add(w));
        session.setMixAudioCallback((data, size, ts) -> mixedAudio.add(data));

        // carol is already in room-c, so the member listener reports her as soon as alice joins.
        ChannelServer.join("room-c", "carol");
        Join join = new Join();
        session.joinRoomWithConfig("key1", "room-c", 5, "alice", null, join);
        assertEquals(0, join.result());
        assertEquals(Arrays.asList("+carol"), members);
        assertEquals(0, session.startMixDataCallback());
        assertEquals(0, session.startRtcStreaming());

        // Frames far faster than the 15 wanted for 1.3 s: once the first second is measured, most drop.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        byte[] pcm = new byte[1024];
        // One nonzero byte lets the mixed copy be recognized.
        pcm[7] = 9;
        int inputs = 0;
        for (long start = System.currentTimeMillis(); System.currentTimeMillis() - start < 1300; inputs++) {
            Thread.sleep(2);
            // Input is accepted even for frames that the rate limit then drops.
            assertTrue(session.inputVideoFrame(frame, frame.length, 640, 480, 0, false, 0, System.nanoTime()));
            assertTrue(session.inputAudioFrame(pcm, pcm.length, inputs));
        }
        // Publish success is reported once per medium, not once per frame.
        assertEquals(1, Collections.frequency(states, ConferenceState.VIDEO_PUBLISH_SUCCESS));
        assertEquals(1, Collections.frequency(states, ConferenceState.AUDIO_PUBLISH_SUCCESS));
        assertTrue("passed " + mixedWidths.size() + " of " + inputs, mixedWidths.size() < inputs);
        assertEquals(Integer.valueOf(640), mixedWidths.get(0));
        // Audio is not thinned: every buffer reaches the mix callback.
        assertEquals(inputs, mixedAudio.size());
        assertArrayEquals(pcm, mixedAudio.get(0));

        ChannelServer.join("room-c", "dave");
        assertEquals("+dave", members.get(members.size() - 1));
        // Turning on dave's video binds him to the only remote view.
        ChannelServer.video("room-c", "dave", true);
        assertEquals("dave", view.getUserId());
        assertArrayEquals(new int[]{10, 20, 0, 160, 120}, l.overlay("dave"));
        // Visibility changes through the main looper, so the looper is idled before checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, surface.getVisibility());
        ChannelServer.video("room-c", "dave", false);
        assertNull(view.getUserId());
        assertNull(l.overlay("dave"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, surface.getVisibility());

        // alice removes dave: he leaves the member list, only carol remains, and a repeat kick
        // fails because he is gone.
        assertTrue(session.kickoutUser("alice", "dave"));
        assertEquals("-dave", members.get(members.size() - 1));
        assertEquals(Arrays.asList("carol"), session.getRemoteUserIds());
        assertFalse(session.kickoutUser("alice", "dave"));

        session.stopMixDataCallback();
        session.leaveRoom();
        assertFalse(session.isInRoom());
        assertTrue(session.getRemoteUserIds().isEmpty());
        // Outside the room, audio input is refused.
        assertFalse(session.inputAudioFrame(pcm, pcm.length, 0));
        session.release();
    }

    @Test
    public void joiningBeforeInitAndStreamingOutsideARoomFail() throws Exception {
        MeetingSession session = new MeetingSession(true);
        Join join = new Join();
        // This test never initializes the engine, and tearDown undid earlier ones, so the join
        // fails with -4 and streaming with 2002.
        session.joinRoom("alice", "room-d", "secret", join);
        assertEquals(-4, join.result());
        assertEquals(2002, session.startRtcStreaming());
    }
}

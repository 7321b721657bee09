/*
 * Runs a host (YfStreamerKit) and a viewer (YfLinkerKit) against a LinkServer built on ports 8300
 * and 8301, with the test class itself as every callback. Each callback becomes a short string in
 * one blocking queue, and expect() polls it, so events must arrive in exactly the order listed.
 * device() gives each side its own preferences, where a uid is stored once fetched. Later tests
 * cover failures with no server or no host, clients started before the server, and the host
 * controller used directly.
 */
package com.dravilix.yflinkkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

import com.dravilix.yflinkkit.bean.LinkerMember;
import com.dravilix.yflinkkit.callback.QueryLinkCallback;
import com.dravilix.yflinkkit.linker.LinkerServerController;
import com.dravilix.yflinkkit.linker.StreamerServerController;
import com.dravilix.yflinkkit.network.MessageJson;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubserver.LinkServer;

/** Host and viewer as two devices, linked through the link-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LinkKitTest implements YfStreamerKit.StreamerCallBack, YfLinkerKit.LinkerCallBack, QueryLinkCallback {
    private static final String HOST_RTMP = "rtmp://127.0.0.1/live/host";
    private static final String FANS_RTMP = "rtmp://127.0.0.1/live/fans";
    /**
     * Blocking, so the test thread can wait for callbacks that arrive asynchronously.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    @Test
    public void hostAndViewerLinkThroughTheServer() throws Exception {
        // Try-with-resources closes the server when the block ends, even after a failed assertion.
        try (LinkServer server = new LinkServer(8300, 8301)) {
            Context hostDevice = device("host");
            Context viewerDevice = device("viewer");
            YfStreamerKit host = new YfStreamerKit(HOST_RTMP, hostDevice);
            host.setStreamerCallBack(this);
            YfLinkerKit viewer = new YfLinkerKit(viewerDevice);
            viewer.setLinkerCallBack(this);

            host.enableLinkRequest();
            expect("enable true");
            assertNotEquals("", uid(hostDevice));
            // Waits up to 100 x 50 ms = 5 s for the host's first heartbeat to reach the server.
            for (int i = 0; i < 100 && server.heartbeats() == 0; i++) {
                Thread.sleep(50);
            }
            assertTrue(server.heartbeats() > 0);

            viewer.getStreamInfo(HOST_RTMP, this);
            // The host is open to links but has no members yet, so the list is empty.
            expect("query true []");
            viewer.requestToLink();
            expect("request");
            assertNotEquals("", uid(viewerDevice));
            // Each device fetched its own uid, so the two differ.
            assertNotEquals(uid(hostDevice), uid(viewerDevice));
            host.responseLinkRequest(true);
            expect("response true");

            // A second request while linked is dropped; the notify behind it arrives.
            viewer.requestToLink();
            viewer.notifyLinkToStreamer(FANS_RTMP);
            expect("connected " + FANS_RTMP);
            host.notifyLinkSuccessfully();
            expect("link success");
            viewer.getStreamInfo(HOST_RTMP, this);
            // Once linked, the host's stream info lists the viewer's stream.
            expect("query true [" + FANS_RTMP + "]");

            host.stopLink();
            // The host ending the link reaches the test as streamer quit.
            expect("streamer quit");
            viewer.requestToLink();
            expect("request");
            // A refused request comes back as response false; the viewer then leaves, and this is
            // reported as linker quit.
            host.responseLinkRequest(false);
            expect("response false");
            viewer.stopLink();
            expect("linker quit");

            host.exit();
            String answer = null;
            // The host may drop off the server only after a delay, so the query is retried up to
            // 50 times, each waiting up to 10 s, until it reports not linking with no members.
            for (int i = 0; i < 50 && !"query false []".equals(answer); i++) {
                viewer.getStreamInfo(HOST_RTMP, this);
                answer = events.poll(10, TimeUnit.SECONDS);
                Thread.sleep(50);
            }
            assertEquals("query false []", answer);
            viewer.exit();
        }
    }

    @Test
    public void failuresReachTheCallbacks() throws Exception {
        YfStreamerKit host = new YfStreamerKit(HOST_RTMP, device("host"));
        host.setStreamerCallBack(this);
        YfLinkerKit viewer = new YfLinkerKit(device("viewer"));
        viewer.setLinkerCallBack(this);

        // No server: fetching a uid fails on both sides.
        host.enableLinkRequest();
        // Without a server the uid fetch fails: the host reports enable false and the viewer
        // reports error -1.
        expect("enable false");
        viewer.requestToLink();
        expect("error -1");

        // No host publishes this stream: the server answers 404.
        try (LinkServer server = new LinkServer(8300, 8301)) {
            // The server is up, but nobody has enabled links for this stream.
            viewer.getStreamInfo(HOST_RTMP, this);
            expect("failed 404");
        }
        host.exit();
        viewer.exit();
    }

    @Test
    public void clientsStartedBeforeTheServerConnectOnceItIsUp() throws Exception {
        Context hostDevice = device("early");
        // Stores uid h1 in the host's preferences beforehand, so the sender of the host's answer
        // can be checked against it at the end.
        hostDevice.getSharedPreferences("dravilix", Context.MODE_PRIVATE).edit().putString("uid", "h1").commit();
        YfStreamerKit host = new YfStreamerKit(HOST_RTMP, hostDevice);
        host.setStreamerCallBack(this);
        // The viewer side is a bare controller whose listener queues the raw JSON of the link
        // response.
        LinkerServerController viewer = new LinkerServerController(new LinkerServerController.LinkerListener() {
            @Override
            public void onRequestLinkResponse(String json) {
                events.add(json);
            }

            @Override
            public void onReceiveType4Msg(String json) {
            }

            @Override
            public void onGetStreamerInfo(String json) {
            }
        });
        // No server yet: the first connect of each side fails.
        host.enableLinkRequest();
        viewer.requestLink(MessageJson.buildTargetMessage("v1", "nobody", HOST_RTMP, "g"));
        // Leaves time for both first attempts to fail before the server starts.
        Thread.sleep(300);
        try (LinkServer server = new LinkServer(8300, 8301)) {
            // Once the server is up, the host reports enable true without being asked again.
            expect("enable true");
            // This request names h1, the host's stored uid, and reaches the host.
            viewer.requestLink(MessageJson.buildTargetMessage("v1", "h1", HOST_RTMP, "g"));
            expect("request");
            // The host's answer names the host as its sender.
            host.responseLinkRequest(true);
            assertEquals("h1", new JSONObject(events.poll(10, TimeUnit.SECONDS)).getString("suid"));
            host.exit();
            viewer.destroy();
        }
    }

    @Test
    public void hostControllerStillEnablesAfterACommonMessage() throws Exception {
        try (LinkServer server = new LinkServer(8300, 8301)) {
            // Uses the host controller on its own: a common message sent first must not keep
            // enableLink's answer from arriving.
            StreamerServerController host = new StreamerServerController(new StreamerServerController.StreamerListener() {
                @Override
                public void onEnableLinkResponse(String json) {
                    events.add("enabled");
                }

                @Override
                public void onReceiveLinkRequest(String json) {
                }

                @Override
                public void onReceiveType4Msg(String json) {
                }
            });
            host.sendCommonMessage("{}");
            host.enableLink(MessageJson.buildSuidSrtmp("h2", HOST_RTMP));
            expect("enabled");
            // Releases the controller before the server closes.
            host.requestRelease();
        }
    }

    /**
     * Waits up to 10 s; a timeout yields null, which fails the comparison.
     */
    private void expect(String event) throws InterruptedException {
        assertEquals(event, events.poll(10, TimeUnit.SECONDS));
    }

    /** A device of its own: its preferences don't mix with the other device's. */
    private static Context device(String name) {
        // Prefixes preference file names, so the host's dravilix file becomes host_dravilix and
        // each side keeps its own uid.
        return new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public SharedPreferences getSharedPreferences(String file, int mode) {
                return super.getSharedPreferences(name + "_" + file, mode);
            }
        };
    }

    private static String uid(Context device) {
        // Returns empty when no uid has been stored, which is why the test checks the uid against
        // the empty string.
        return device.getSharedPreferences("dravilix", Context.MODE_PRIVATE).getString("uid", "");
    }

    @Override
    public void onEnableLinkResult(boolean accept) {
        events.add("enable " + accept);
    }

    @Override
    public void onLinkerRequest() {
        events.add("request");
    }

    @Override
    public void onLinkerConnected(String linkerRtmp) {
        events.add("connected " + linkerRtmp);
    }

    @Override
    public void onLinkerQuit() {
        events.add("linker quit");
    }

    @Override
    public void onStreamerResponse(boolean connect) {
        events.add("response " + connect);
    }

    @Override
    public void onStreamerQuit() {
        events.add("streamer quit");
    }

    @Override
    public void onStreamLinkSuccess() {
        events.add("link success");
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        events.add("error " + errorCode);
    }

    @Override
    public void onSuccess(boolean onLinking, List<LinkerMember> members) {
        List<String> streams = new ArrayList<>();
        for (LinkerMember m : members) {
            streams.add(m.getStreamUrl());
        }
        events.add("query " + onLinking + " " + streams);
    }

    @Override
    public void onFailed(int responseCode) {
        events.add("failed " + responseCode);
    }

    @Override
    public void onError(Exception e) {
        // Its prefix differs from the other onError, which keeps the two error paths distinct in
        // the queue.
        events.add("query error " + e);
    }
}

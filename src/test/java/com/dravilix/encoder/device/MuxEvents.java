package com.dravilix.encoder.device;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dravilix.encoder.widget.YfMuxerProxy;
import com.dravilix.net.K2Pagent;

import java.util.ArrayList;
import java.util.List;

/**
 * A muxer callback that writes down what it is told. Speeds, buffer levels and overflows are left
 * out: they depend on how fast the sending thread drains what a test hands over at once.
 */
public class MuxEvents implements YfMuxerProxy.OnMuxerCallback {
    private final List<String> events = new ArrayList<>();
    public K2Pagent.RunInfo runInfo;

    private synchronized void add(String e) {
        events.add(e);
    }

    public synchronized void clear() {
        events.clear();
    }

    public synchronized List<String> snapshot() {
        return new ArrayList<>(events);
    }

    /** Runs the main looper until an event starting with prefix came, for at most 10 s. */
    public String await(String prefix) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String e : snapshot()) {
                if (e.startsWith(prefix)) {
                    return e;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no " + prefix + " in " + snapshot());
    }

    @Override public void onMuxStart(String url) { add("start:" + url); }
    @Override public void onMuxFinished(String url, int status) { add("finished:" + url + ":" + status); }
    @Override public void onMuxSpeed(int speed) { }
    @Override public void onMuxSuccess() { add("success"); }
    @Override public void onBufferOverflow() { }
    @Override public void onBufferMsCallback(int ms) { }
    @Override public void onBufferHandleCallback(int a, int b, int c) { add("handle:" + a + "," + b + "," + c); }
    @Override public void needRestartEncoder(int bitrate, int a, int b) { add("restart:" + bitrate); }
    @Override public void needReduceFPS(int fps) { add("fps:" + fps); }
    @Override public void onMuxError(int code, String msg) { add("error:" + code); }
    @Override public void onInfo(int id, int what, int arg, Object o) { }
    @Override public K2Pagent.RunInfo getRunInfo() { return runInfo; }
}

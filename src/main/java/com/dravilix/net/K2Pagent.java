/*
 * Wraps a native library, loaded once when the class initializes, that creates a native object per
 * instance. The constructor passes that object a weak reference to the Java instance. Native code
 * reports back through the static onPostSpeed and onPostInfo methods, which forward to the
 * callback only while the instance is still alive. getRunInfo asks native code to refresh four
 * statistics fields, then copies them into a RunInfo snapshot. destroy releases the native object.
 */
package com.dravilix.net;

import android.util.Log;

import java.lang.ref.WeakReference;

public class K2Pagent {
    public static final String APPLICATION_ID = "com.dravilix.net";
    private static final String TAG = K2Pagent.class.getSimpleName();
    public static int USER_MODE_PUSH = 0;
    public static int USER_MODE_PULL = 1;
    public static int NET_MODE_UDP = 0;
    public static int NET_MODE_FEC = 1;

    static {
        System.loadLibrary("K2Pagent");
    }

    private long mInstance = 0L;
    private K2PagentCallback mK2PagentCallback;

    public K2Pagent(int userMode,int netMode,String desc, int timeOut, byte[] nonce, K2PagentCallback callback) {
        // CreateObj runs before the callback is stored, so any report native code sends during
        // creation finds a null callback and is dropped. The persist argument is always 0. The
        // result is only logged.
        int result = CreateObj(new WeakReference<K2Pagent>(this),userMode, netMode, desc, timeOut, nonce, 0);
        mK2PagentCallback = callback;
        Log.d(TAG, "K2Pagent: " + result);
    }

    public void destroy() {
        DestroyObj();
    }

    private native int CreateObj(Object weak_this,int userMode, int netMode, String desc, int timeOut, byte[] nonce, int persist);

    private native void DestroyObj();

    private native String version();

    public interface K2PagentCallback {
        void onPostSpeed(double sentSpeed, double recvSpeed);

        void onPostInfo(String info);
    }

    public String getUrl() {
        return GetUrl();
    }

    private native String GetUrl();

    public String getVersion() {
        return version();
    }

    /**
     * Static so native code can call it without holding a strong reference. weak_this must be the
     * WeakReference given to CreateObj.
     */
    private static void onPostSpeed(Object weak_this, double sentSpeed, double recvSpeed) {
        Log.w(TAG,"onPostSpeed send: " + sentSpeed + "   recv: " + recvSpeed);
        if (weak_this != null) {
            // get() returns null once the instance has been collected, so late reports from native
            // code are silently ignored instead of keeping the object alive.
            K2Pagent k2Pagent = ((WeakReference<K2Pagent>) weak_this).get();
            if (k2Pagent != null && k2Pagent.mK2PagentCallback != null) {
                k2Pagent.mK2PagentCallback.onPostSpeed(sentSpeed, recvSpeed);
            }
        }
    }

    private static void onPostInfo(Object weak_this, String info) {
        Log.w(TAG,"onPostInfo info: " + info);
        if (weak_this != null) {
            K2Pagent k2Pagent = ((WeakReference<K2Pagent>) weak_this).get();
            if (k2Pagent != null && k2Pagent.mK2PagentCallback != null) {
                k2Pagent.mK2PagentCallback.onPostInfo(info);
            }
        }
    }

    private native void GetRunInfo();

    public RunInfo getRunInfo() {
        // GetRunInfo returns nothing, so any refreshed values reach Java only through the fields
        // below. Without a refresh the fields stay at their initial 0.
        GetRunInfo();
        // Argument order (duration, rto, rcvWnd, sndWnd) matches the RunInfo constructor. Each
        // call yields a new snapshot that later refreshes do not change.
        return new RunInfo(sndRtoDuration, sndRto, rcvWnd, sndWnd);
    }

    private float sndRtoDuration = 0.0f;
    private float sndRto = 0.0f;
    private int rcvWnd = 0;
    private int sndWnd = 0;

    /**
     * Non-static inner class, so every snapshot also holds a reference to its K2Pagent.
     */
    public class RunInfo {
        public float sndRtoDuration = 0.0f;
        public float sndRto = 0.0f;
        public int rcvWnd = 0;
        public int sndWnd = 0;

        public RunInfo(float sndRtoDuration, float sndRto, int rcvWnd, int sndWnd) {
            this.sndRto = sndRto;
            this.sndRtoDuration = sndRtoDuration;
            this.sndWnd = sndWnd;
            this.rcvWnd = rcvWnd;
        }
    }
}

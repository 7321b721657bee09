package com.faceunity.wrapper;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the FaceUnity face engine wrapper, which can't be had: a plain engine with the
 * calls FaceUnityFilter makes. It keeps items (handles to loaded packages) and takes their
 * parameters (nothing here reads them back), tracks no face, and its draws hand back the texture they get. Setup takes no licence: the key
 * is not checked, and the engine stays unlicensed.
 */
public class faceunity {
    private static final Set<Integer> items = new HashSet<Integer>();
    private static int nextItem = 1;

    /** Returns 0: no licence is passed on the key, whatever it holds. */
    public static int fuSetup(byte[] v3data, byte[] ardata, byte[] authdata) {
        return 0;
    }

    /** Returns a new item handle, or 0 for an empty package. */
    public static synchronized int fuCreateItemFromPackage(byte[] data) {
        if (data == null || data.length == 0) {
            return 0;
        }
        int item = nextItem++;
        items.add(item);
        return item;
    }

    public static synchronized void fuDestroyItem(int item) {
        items.remove(item);
    }

    /** Returns 1 when the item exists, else 0. */
    public static synchronized int fuItemSetParam(int item, String name, double value) {
        return items.contains(item) ? 1 : 0;
    }

    public static synchronized int fuItemSetParam(int item, String name, String value) {
        return items.contains(item) ? 1 : 0;
    }

    /** The number of faces tracked: none, the stand-in has no tracker. */
    public static int fuIsTracking() {
        return 0;
    }

    public static int fuBeautifyImage(int texId, int flags, int width, int height, int frameId, int[] items) {
        return texId;
    }

    public static int fuDualInputToTexture(byte[] image, int texId, int flags, int width, int height,
                                           int frameId, int[] items) {
        return texId;
    }

    /** The GL context is gone: every item's GL state with it. */
    public static synchronized void fuOnDeviceLost() {
        items.clear();
    }

    public static void fuOnCameraChange() {
    }
}

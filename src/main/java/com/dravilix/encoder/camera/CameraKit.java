package com.dravilix.encoder.camera;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import com.dravilix.encoder.entity.Params;
import com.dravilix.encoder.utils.Log;
import com.dravilix.encoder.utils.RecorderUtil;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * The camera behind DeviceManager, on android.hardware.Camera. applyParams opens the camera set by
 * setFrontCamera (the back one unless told otherwise) and switchParams the other one, each set up
 * for the Params; the preview runs into the SurfaceTexture the renderer hands to startPreview and,
 * while a frame callback is set, fills the callback buffers with NV21 frames. The camera ids come
 * from RecorderUtil, so RecorderUtil.initRecordUtil must have run.
 */
public class CameraKit {

    private static final String TAG = "YfCameraKit";

    /** Passed to CameraListener.onError when no camera of the facing can be opened. */
    public static final int ERROR_OPEN_FAILED = -1;

    private static final int CALLBACK_BUFFER_COUNT = 3;

    public interface CameraListener {
        /**
         * newCamera is true when applyParams opened the camera, false when switchParams changed
         * it.
         */
        void onOpened(CameraKit kit, boolean newCamera);

        void onClosed();

        void onError(int error);
    }

    /**
     * Gets the preview frames in the buffers given to the camera; the receiver hands each back
     * through addCallbackBuffer once done with it.
     */
    public interface CameraFrameCallback extends Camera.PreviewCallback {
    }

    private Camera camera;
    private boolean front;
    private boolean previewing;
    private int previewWidth;
    private int previewHeight;
    private Params params;
    private SurfaceTexture surfaceTexture;
    private CameraListener listener;
    private CameraFrameCallback frameCallback;

    CameraKit() {
    }

    public void setCameraListener(CameraListener listener) {
        this.listener = listener;
    }

    /**
     * Chooses the camera the next applyParams opens: the front one when true.
     */
    public synchronized void setFrontCamera(boolean front) {
        this.front = front;
    }

    /**
     * Opens the chosen camera for the params, closing the one open before without telling the
     * listener.
     */
    public synchronized boolean applyParams(Params p) {
        params = p;
        release();
        return open(front, true);
    }

    /**
     * Closes the open camera and opens the other one for the params. False when no camera is
     * open or there is no other one.
     */
    public synchronized boolean switchParams(Params p) {
        int otherId = front ? RecorderUtil.getBackCameraId() : RecorderUtil.getFrontCameraId();
        if (camera == null || otherId < 0) {
            return false;
        }
        params = p;
        release();
        return open(!front, false);
    }

    private boolean open(boolean useFront, boolean newCamera) {
        int id = useFront ? RecorderUtil.getFrontCameraId() : RecorderUtil.getBackCameraId();
        if (id < 0) {
            id = RecorderUtil.getDefaultCameraId();
            useFront = id == RecorderUtil.getFrontCameraId();
        }
        if (id < 0) {
            Log.e(TAG, "no camera to open");
            if (listener != null) {
                listener.onError(ERROR_OPEN_FAILED);
            }
            return false;
        }
        try {
            camera = Camera.open(id);
            Camera.Parameters p = camera.getParameters();
            Camera.Size size = RecorderUtil.getOptimalPreviewSize(0,
                    Math.max(params.getPreviewWidth(), params.getPreviewHeight()),
                    Math.min(params.getPreviewWidth(), params.getPreviewHeight()), p);
            p.setPreviewSize(size.width, size.height);
            p.setPreviewFrameRate(RecorderUtil.getSupportFPSRange(p, params.getFrameRate())[0]);
            List<String> focusModes = p.getSupportedFocusModes();
            String focusMode = focusModes != null && focusModes.contains(params.getFocusMode())
                    ? params.getFocusMode() : RecorderUtil.getAutoFocusMode(p);
            if (focusMode != null) {
                p.setFocusMode(focusMode);
            }
            camera.setParameters(p);
            previewWidth = size.width;
            previewHeight = size.height;
        } catch (RuntimeException e) {
            Log.e(TAG, "open camera " + id + " failed: " + e);
            release();
            if (listener != null) {
                listener.onError(ERROR_OPEN_FAILED);
            }
            return false;
        }
        front = useFront;
        Log.d(TAG, "camera " + id + " opened, preview " + previewWidth + "x" + previewHeight);
        if (surfaceTexture != null) {
            startPreview(surfaceTexture);
        }
        if (listener != null) {
            listener.onOpened(this, newCamera);
        }
        return true;
    }

    /**
     * Runs the preview into the texture, now and for every camera opened later.
     */
    public synchronized boolean startPreview(SurfaceTexture texture) {
        surfaceTexture = texture;
        if (camera == null || texture == null) {
            return false;
        }
        try {
            if (previewing) {
                camera.stopPreview();
                previewing = false;
            }
            camera.setPreviewTexture(texture);
            installFrameCallback();
            camera.startPreview();
            previewing = true;
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "start preview failed: " + e);
            return false;
        }
        return true;
    }

    /**
     * Closes the camera and tells the listener. False when none is open.
     */
    public synchronized boolean close() {
        if (camera == null) {
            return false;
        }
        release();
        if (listener != null) {
            listener.onClosed();
        }
        return true;
    }

    private void release() {
        if (camera != null) {
            camera.setPreviewCallbackWithBuffer(null);
            if (previewing) {
                camera.stopPreview();
            }
            camera.release();
            camera = null;
        }
        previewing = false;
    }

    /**
     * Sets (or with null clears) the receiver of preview frames, on this camera and the ones
     * opened later. Each camera starts with its own callback buffers of getFrameSize()[2] bytes.
     */
    public synchronized void setFrameCallback(CameraFrameCallback callback, Params p) {
        frameCallback = callback;
        if (camera != null) {
            installFrameCallback();
        }
    }

    private void installFrameCallback() {
        if (frameCallback != null) {
            for (int i = 0; i < CALLBACK_BUFFER_COUNT; i++) {
                camera.addCallbackBuffer(new byte[getFrameSize()[2]]);
            }
        }
        camera.setPreviewCallbackWithBuffer(frameCallback);
    }

    public synchronized void addCallbackBuffer(byte[] buffer) {
        if (camera != null && buffer != null) {
            camera.addCallbackBuffer(buffer);
        }
    }

    /**
     * Width, height and byte length of one preview frame.
     */
    public int[] getFrameSize() {
        return new int[] {previewWidth, previewHeight,
                previewWidth * previewHeight * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8};
    }

    public boolean isPreviewing() {
        return camera != null && previewing;
    }

    /**
     * Open with a texture to preview into.
     */
    public boolean isPreviewReady() {
        return camera != null && surfaceTexture != null;
    }

    public boolean isClosed() {
        return camera == null;
    }

    /**
     * Open and set up for its params.
     */
    public boolean isInitialized() {
        return camera != null;
    }

    /**
     * The facing of the open camera, or of the one applyParams opens next.
     */
    public boolean isFrontCamera() {
        return front;
    }

    public synchronized boolean isFlashSupported() {
        return camera != null && RecorderUtil.supportFlash(camera.getParameters());
    }

    public synchronized boolean isFlashOn() {
        return camera != null && RecorderUtil.isFlashOn(camera.getParameters());
    }

    /**
     * Turns the torch on or off; false where the camera has no torch.
     */
    public synchronized boolean setFlash(boolean on) {
        if (!isFlashSupported()) {
            return false;
        }
        Camera.Parameters p = camera.getParameters();
        p.setFlashMode(RecorderUtil.getFlashMode(p, on));
        return setParameters(p);
    }

    /**
     * true: continuous focus where the camera has it, else one auto-focus pass; false: focus
     * only when asked (setFocusArea).
     */
    public synchronized boolean setAutoFocus(boolean enable) {
        if (camera == null) {
            return false;
        }
        Camera.Parameters p = camera.getParameters();
        String mode = enable ? RecorderUtil.getAutoFocusMode(p) : RecorderUtil.getManualFocusMode(p);
        if (mode == null) {
            return false;
        }
        String exposureMode = enable ? RecorderUtil.getAutoExposureMode(p) : RecorderUtil.getManualExposureMode(p);
        if (exposureMode != null) {
            p.set("auto-exposure", exposureMode);
        }
        camera.cancelAutoFocus();
        p.setFocusMode(mode);
        if (!setParameters(p)) {
            return false;
        }
        if (enable && Camera.Parameters.FOCUS_MODE_AUTO.equals(mode)) {
            camera.autoFocus(null);
        }
        return true;
    }

    /**
     * Focuses (and meters, where the camera can) on the area of the preview frame given in
     * preview pixels.
     */
    public synchronized boolean setFocusArea(Rect rect) {
        if (camera == null || rect == null) {
            return false;
        }
        Camera.Parameters p = camera.getParameters();
        String mode = RecorderUtil.getManualFocusMode(p);
        if (mode == null || p.getMaxNumFocusAreas() == 0) {
            return false;
        }
        Rect area = RecorderUtil.calculateTapArea(rect.width(), rect.height(), 1f, rect.centerX(), rect.centerY(),
                0, previewWidth, 0, previewHeight);
        List<Camera.Area> areas = Collections.singletonList(new Camera.Area(area, 1000));
        camera.cancelAutoFocus();
        p.setFocusMode(mode);
        p.setFocusAreas(areas);
        if (p.getMaxNumMeteringAreas() > 0) {
            p.setMeteringAreas(areas);
        }
        if (!setParameters(p)) {
            return false;
        }
        camera.autoFocus(null);
        return true;
    }

    /**
     * False outside getExposureCompensationRange, or where the camera has no compensation.
     */
    public synchronized boolean setExposure(int value) {
        if (camera == null) {
            return false;
        }
        Camera.Parameters p = camera.getParameters();
        int min = p.getMinExposureCompensation();
        int max = p.getMaxExposureCompensation();
        if ((min == 0 && max == 0) || value < min || value > max) {
            return false;
        }
        p.setExposureCompensation(value);
        return setParameters(p);
    }

    /**
     * Minimum and maximum exposure compensation; {0, 0} with no camera open.
     */
    public synchronized int[] getExposureCompensationRange() {
        if (camera == null) {
            return new int[] {0, 0};
        }
        Camera.Parameters p = camera.getParameters();
        return new int[] {p.getMinExposureCompensation(), p.getMaxExposureCompensation()};
    }

    /**
     * False outside 0..getMaxZoom, or where the camera can't zoom.
     */
    public synchronized boolean setZoom(int zoom) {
        if (camera == null) {
            return false;
        }
        Camera.Parameters p = camera.getParameters();
        if (!p.isZoomSupported() || zoom < 0 || zoom > p.getMaxZoom()) {
            return false;
        }
        p.setZoom(zoom);
        return setParameters(p);
    }

    public synchronized int getMaxZoom() {
        return camera != null && camera.getParameters().isZoomSupported() ? camera.getParameters().getMaxZoom() : 0;
    }

    public synchronized int getZoom() {
        return camera != null ? camera.getParameters().getZoom() : 0;
    }

    public int[] getPreviewSize() {
        return new int[] {previewWidth, previewHeight};
    }

    public int getPreviewWidth() {
        return previewWidth;
    }

    public int getPreviewHeight() {
        return previewHeight;
    }

    /**
     * Sets the preview frame rate: the rate asked for, or the highest supported one below it.
     */
    public synchronized boolean setCameraOption(int frameRate) {
        if (camera == null) {
            return false;
        }
        Camera.Parameters p = camera.getParameters();
        p.setPreviewFrameRate(RecorderUtil.getSupportFPSRange(p, frameRate)[0]);
        return setParameters(p);
    }

    private boolean setParameters(Camera.Parameters p) {
        try {
            camera.setParameters(p);
            return true;
        } catch (RuntimeException e) {
            Log.e(TAG, "set camera parameters failed: " + e);
            return false;
        }
    }
}

package com.dravilix.encoder.effect.renderer;

import com.dravilix.encoder.camera.CameraKit;
import com.dravilix.encoder.effect.framebuffer.FrameBufferFilter;
import com.dravilix.encoder.entity.Params;
import com.dravilix.encoder.filter.BaseFilter;
import com.dravilix.encoder.filter.entity.FilterParams;
import com.dravilix.encoder.filter.utils.TextureRotationUtil;
import com.dravilix.encoder.utils.Log;
import com.dravilix.encoder.utils.RecorderUtil;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The camera preview renderer DeviceManager puts in its GLSurfaceView. It runs the camera's
 * preview into its SurfaceTexture, draws it through the filter chain to the screen and, while
 * recording, hands each frame the output group reads back at the encode size (RGBA) to the
 * EncodeListener with the frame's time in microseconds.
 */
public class PboRenderer extends BaseRenderer {
    private static final String TAG = "YfPboRenderer";

    private final EncodeListener encodeListener;
    private CameraKit cameraKit;
    private Params params;
    private boolean frontCamera;

    public PboRenderer(EncodeListener listener) {
        encodeListener = listener;
    }

    /** Takes the camera just opened (or switched) and previews it into this renderer's texture. */
    public void setupCamera(final CameraKit kit, Params p) {
        cameraKit = kit;
        params = p;
        frontCamera = kit.isFrontCamera();
        if (surfaceTexture != null) {
            kit.startPreview(surfaceTexture);
        }
        refreshGroups();
    }

    /** New encode size, orientation or mirroring: the groups follow them. */
    public void updateParams(Params p) {
        params = p;
        refreshGroups();
    }

    /**
     * Builds the groups the first time; later the filters they hold stay, and only the
     * coordinates, the filters' camera and the sizes are set again.
     */
    private void refreshGroups() {
        if (filterGroup == null) {
            initGroupFilters();
            return;
        }
        glSurfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                if (groupDrawer == null) {
                    return;
                }
                textureCoords = createTextureCoords();
                groupDrawer.setTextureCoords(cubeBuffer, textureBuffer, textureCoords);
                for (BaseFilter filter : filterGroup.getDrawFilters()) {
                    filter.setParams(createFilterParams());
                    filter.onCameraChanged(frontCamera);
                }
                updateSizes();
            }
        });
    }

    /** While on, every drawn frame is read back and handed to the EncodeListener. */
    public void setRecorderState(final boolean recording) {
        encodeEnabled = recording;
        if (glSurfaceView != null) {
            glSurfaceView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    if (groupDrawer != null) {
                        groupDrawer.setRecording(recording);
                    }
                }
            });
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        super.onSurfaceCreated(gl, config);
        createSurfaceTexture();
        inputFilter = new FrameBufferFilter();
        inputFilter.init();
        if (cameraKit != null) {
            cameraKit.startPreview(surfaceTexture);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        super.onSurfaceChanged(gl, width, height);
        // A group init deferred until now runs after the next frame (BaseRenderer.onDrawFrame).
        baseReady = true;
        if (filterGroup != null) {
            updateSizes();
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        super.onDrawFrame(gl);
        if (surfaceTexture != null) {
            encodeListener.onTimestamp(surfaceTexture.getTimestamp());
        }
    }

    @Override
    protected void onPreviewBytes(byte[] currentFrame) {
        if (encodeEnabled) {
            long timeUs = surfaceTexture != null ? surfaceTexture.getTimestamp() / 1000 : 0;
            encodeListener.onEncodedFrame(currentFrame, getEncodeWidth(), getEncodeHeight(), timeUs);
        }
    }

    @Override
    void attachFilter(BaseFilter filter) {
        filter.onCameraChanged(frontCamera);
    }

    @Override
    void onFaceUnityFrame(byte[] currentPreviewFrame) {
    }

    @Override
    void setFaceUnityEnabled(boolean enabled) {
    }

    @Override
    boolean isReady() {
        return baseReady && glSurfaceView != null && cameraKit != null && params != null;
    }

    @Override
    void onInitFinished() {
        Log.d(TAG, "groups ready, recording:" + encodeEnabled);
        groupDrawer.setRecording(encodeEnabled);
    }

    /**
     * Texture coordinates for the output: the camera frame cropped to the encode aspect, turned
     * by the camera's orientation in portrait and mirrored for the front camera when asked.
     */
    @Override
    float[] createTextureCoords() {
        int rotation = isPortrait() ? RecorderUtil.getCameraOrientation(frontCamera) : 0;
        boolean turned = rotation % 180 != 0;
        // The crop is taken in the camera frame's own axes, against the encode size turned to them.
        float[] result = TextureRotationUtil.updateTextureCoords(cameraWidth(), cameraHeight(),
                turned ? getEncodeHeight() : getEncodeWidth(), turned ? getEncodeWidth() : getEncodeHeight());
        // Each quarter turn moves every corner's coordinates to the next corner.
        for (int r = 0; r < rotation / 90; r++) {
            float[] from = result.clone();
            int[] next = {2, 0, 3, 1};
            for (int i = 0; i < 4; i++) {
                result[next[i] * 2] = from[i * 2];
                result[next[i] * 2 + 1] = from[i * 2 + 1];
            }
        }
        if (frontCamera && params.isFlipFrontCamera()) {
            for (int i = 0; i < 8; i += 2) {
                result[i] = 1f - result[i];
            }
        }
        return result;
    }

    @Override
    FilterParams createFilterParams() {
        FilterParams p = new FilterParams();
        if (params != null) {
            p.setFlipFrontCamera(params.isFlipFrontCamera());
            p.setLandscape(params.isLandscape());
        }
        p.setOrientation(RecorderUtil.getCameraOrientation(frontCamera));
        return p;
    }

    @Override
    int getInputWidth() {
        return isPortrait() ? cameraHeight() : cameraWidth();
    }

    @Override
    int getInputHeight() {
        return isPortrait() ? cameraWidth() : cameraHeight();
    }

    /** The frame size is given landscape; in portrait the encoders take it turned, as here. */
    @Override
    int getEncodeWidth() {
        return params == null ? 0 : isPortrait() ? params.getFrameHeight() : params.getFrameWidth();
    }

    @Override
    int getEncodeHeight() {
        return params == null ? 0 : isPortrait() ? params.getFrameWidth() : params.getFrameHeight();
    }

    private boolean isPortrait() {
        return params != null && !params.isLandscape();
    }

    private int cameraWidth() {
        return cameraKit != null ? cameraKit.getPreviewWidth() : 0;
    }

    private int cameraHeight() {
        return cameraKit != null ? cameraKit.getPreviewHeight() : 0;
    }
}

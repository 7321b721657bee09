/*
 * Base GLSurfaceView renderer that feeds a SurfaceTexture-backed external texture through filters
 * to the view. Subclasses supply the sizes, filter params, texture coordinates and readiness. Each
 * new SurfaceTexture frame requests a render. onDrawFrame then draws through inputFilter alone,
 * through the output group, or through inputFilter, an optional draw callback, the filter
 * container and the output group, depending on which groups exist. initGroupFilters builds the
 * container and group on the GL thread; filters added before then wait in initQueue for that
 * build, while drawQueue tasks run after each drawn frame. setSurfaceView must be called before
 * removing filters, building the groups or capturing, since those post to its GL thread.
 */
package com.dravilix.encoder.effect.renderer;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.dravilix.encoder.effect.GlVersion;
import com.dravilix.encoder.effect.PictureSaveTask;
import com.dravilix.encoder.effect.framebuffer.FrameBufferFilter;
import com.dravilix.encoder.effect.group.OutputFilterGroup;
import com.dravilix.encoder.filter.BaseFilter;
import com.dravilix.encoder.filter.FaceUnityFilter;
import com.dravilix.encoder.filter.YfFilterContainer;
import com.dravilix.encoder.filter.entity.FilterParams;
import com.dravilix.encoder.filter.utils.OpenGlUtils;
import com.dravilix.encoder.filter.utils.TextureRotationUtil;
import com.dravilix.encoder.interfaces.OnDrawFrameCallback;
import com.dravilix.encoder.utils.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.Semaphore;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public abstract class BaseRenderer implements GLSurfaceView.Renderer {
    private static final String TAG = "YfBaseRenderer";

    protected float[] textureCoords;
    protected YfFilterContainer filterGroup;
    protected OutputFilterGroup groupDrawer;

    protected FrameBufferFilter inputFilter;

    protected GLSurfaceView glSurfaceView;

    protected int externalTextureId = OpenGlUtils.NO_TEXTURE;
    protected int outputTextureId = OpenGlUtils.NO_TEXTURE;
    protected int filteredTextureId = OpenGlUtils.NO_TEXTURE;
    protected FloatBuffer cubeBuffer;
    protected FloatBuffer textureBuffer;

    /**
     * The buffers are direct and in native byte order for GL. Their positions are reset to 0 after
     * filling so that draws read from the start.
     */
    public void initBuffers() {
        cubeBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.CUBE.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        cubeBuffer.put(TextureRotationUtil.CUBE).position(0);

        textureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_NO_ROTATION.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        textureBuffer.put(TextureRotationUtil.TEXTURE_NO_ROTATION).position(0);
    }


    protected int viewWidth;
    protected int viewHeight;

    protected SurfaceTexture surfaceTexture;

    /**
     * Each new SurfaceTexture frame asks the view to render, so glSurfaceView must already be set
     * when frames start arriving.
     */
    protected SurfaceTexture.OnFrameAvailableListener frameAvailableListener =
            new SurfaceTexture.OnFrameAvailableListener() {
                @Override
                public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                    glSurfaceView.requestRender();
                }
            };

    public BaseRenderer() {
        initBuffers();

        drawQueue = new LinkedList<>();
        initQueue = new LinkedList<>();

        encodeEnabled = false;
    }

    /**
     * Starts false; a group build deferred by initGroupFilters is retried only once this is true.
     */
    protected boolean baseReady = false;

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        GLES20.glDisable(GL10.GL_DITHER);
        GLES20.glClearColor(0, 0, 0, 0);
        GLES20.glEnable(GL10.GL_CULL_FACE);
        GLES20.glEnable(GL10.GL_DEPTH_TEST);

        GlVersion.loadGlVersion(gl);
    }

    /**
     * Must run on the GL thread, because it obtains a GL texture id. Until it runs, onDrawFrame
     * only clears the screen.
     */
    protected void createSurfaceTexture() {
        externalTextureId = OpenGlUtils.getExternalOESTextureID();
        surfaceTexture = new SurfaceTexture(externalTextureId);
        surfaceTexture.setOnFrameAvailableListener(frameAvailableListener);
    }

    /**
     * Stores the view size that updateSizes and captureBitmap use; the filters are not told the
     * new size here.
     */
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        this.viewWidth = width;
        this.viewHeight = height;
    }

    /**
     * Set after each frame that had a SurfaceTexture to draw; nothing here resets it.
     */
    protected boolean rendered;

    /**
     * The texture matrix is fetched on every frame, but only the two group paths use it. With no
     * drawer, inputFilter draws the raw frame straight to the screen.
     */
    @Override
    public void onDrawFrame(GL10 gl) {
        GLES20.glClearColor(0, 0, 0, 0);
        GLES20.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

        if (surfaceTexture == null) {
            Log.d(TAG, "surfaceTexture == null,return");
            return;
        }

        surfaceTexture.updateTexImage();
        float[] textureMatrix = new float[16];
        surfaceTexture.getTransformMatrix(textureMatrix);

        //需要绘制到屏幕
        if (groupDrawer == null) {
            //draw directly to surface
            inputFilter.onDrawFrame(externalTextureId, cubeBuffer, textureBuffer);
        } else if (filterGroup == null || filterGroup.getDrawFilterCount() == 0) {
            //draw texture id to frame buffer
            outputTextureId = inputFilter.onDrawToTexture(externalTextureId);

            //draw texture id to surface
            groupDrawer.setTextureTransformMatrix(textureMatrix);
            groupDrawer.onDrawFrame(outputTextureId, cubeBuffer, textureBuffer);
        } else {
            //draw texture id to frame buffer
            outputTextureId = inputFilter.onDrawToTexture(externalTextureId);

            filterGroup.setTextureTransformMatrix(textureMatrix);

            // The callback sees the frame-buffer copy before filtering, at the input size, and the
            // id it returns replaces the texture that the container filters.
            if (drawFrameCallback != null) {
                outputTextureId =
                        drawFrameCallback.onDrawFrame(outputTextureId, getInputWidth(), getInputHeight());
            }
            filteredTextureId = filterGroup.onDrawFrame(outputTextureId, cubeBuffer, textureBuffer);

            //draw texture id to surface
            groupDrawer.setTextureTransformMatrix(textureMatrix);
            groupDrawer.setOverrideTextureId(filterGroup.getLastPreviewResult());
            groupDrawer.onDrawFrame(filteredTextureId, cubeBuffer, textureBuffer);
        }

        // Queued tasks run after all drawing, so pixel reads such as captureBitmap's see this
        // frame.
        drainQueue(drawQueue);
        rendered = true;

        // A group build that initGroupFilters deferred is retried here once baseReady is true. It
        // is posted to the GL queue, so it takes effect on a later frame.
        if (groupInitPending && baseReady) {
            groupInitPending = false;
            initGroupFilters();
        }
    }

    OnDrawFrameCallback drawFrameCallback;

    public void setDrawFrameCallback(OnDrawFrameCallback listener) {
        drawFrameCallback = listener;
    }

    public void setEncodeState(boolean encodeImage, boolean recordVideo, boolean publishVideo) {
    }

    protected boolean faceUnityAdded;

    /**
     * Marks the filter added on the calling thread and lets a FaceUnity filter forward its preview
     * frames to onFaceUnityFrame. It then calls the subclass attach hook and schedules the
     * container add.
     */
    public void addFilter(final BaseFilter filter) {
        filter.setAdded(true);
        if (filter instanceof FaceUnityFilter) {
            faceUnityAdded = true;
            Log.d(TAG, "add face unity filter:" + filter);
            faceUnityFilter = (FaceUnityFilter) filter;
            faceUnityFilter.setOnPreviewFrameUsedCallback(new FaceUnityFilter.OnPreviewFrameUsedCallback() {
                @Override
                public void onPreviewFrameUsed(byte[] currentPreviewFrame) {
                    BaseRenderer.this.onFaceUnityFrame(currentPreviewFrame);
                }
            });
        }
        attachFilter(filter);
        addFilterToGroup(filter);
    }

    /**
     * There are three routes. With no container yet, the add waits in initQueue until
     * initGroupFilters drains it. With a container and a view, it runs on the GL thread and pushes
     * sizes again. With a container but no view, it also waits in initQueue and takes effect only
     * at the next build.
     */
    protected void addFilterToGroup(final BaseFilter filter) {
        filter.setParams(createFilterParams());

        if (filterGroup == null) {
            queueInitTask(new Runnable() {
                @Override
                public void run() {
                    filterGroup.addFilter(filter);
                }
            });
        } else if (glSurfaceView != null) {
            glSurfaceView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    // Checked again because this task runs later, on the GL thread.
                    if (filterGroup == null) {
                        return;
                    }
                    filterGroup.addFilter(filter);
                    updateSizes();
                }
            });
        } else {
            queueInitTask(new Runnable() {
                @Override
                public void run() {
                    filterGroup.addFilter(filter);
                }
            });
        }
    }

    abstract void attachFilter(BaseFilter filter);

    abstract void onFaceUnityFrame(byte[] currentPreviewFrame);

    abstract void setFaceUnityEnabled(boolean enabled);

    /**
     * Uses the same lock as drainQueue, so adds from other threads wait while the queue is being
     * drained.
     */
    protected void queueInitTask(Runnable runnable) {
        synchronized (initQueue) {
            initQueue.add(runnable);
        }
    }

    /**
     * The added flag is cleared at once on the calling thread. The actual removal, the FaceUnity
     * state and the sizes are updated later, on the GL thread. Both filterGroup and glSurfaceView
     * must already be set.
     */
    public void removeFilter(final int index) {
        for (BaseFilter filter : filterGroup.getDrawFilters()) {
            if (filter.getIndex() == index) {
                filter.setAdded(false);
                break;
            }
        }
        glSurfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                if (filterGroup != null) {
                    // faceUnityAdded stays true only when the group reports false for this removal.
                    faceUnityAdded &= !filterGroup.removeFilter(index);
                    if (filterGroup.getDrawFilterCount() == 0) {
                        groupDrawer.setOverrideTextureId(1);
                    }
                    // Tells the subclass whether a FaceUnity filter is still active after this
                    // removal.
                    setFaceUnityEnabled(faceUnityAdded);
                    updateSizes();
                }
            }
        });
    }

    protected boolean groupInitPending;


    /**
     * If the subclass isn't ready, this only marks the build as pending for onDrawFrame to retry.
     * Otherwise it rebuilds on the GL thread in a fixed order: destroy the old groups, create new
     * ones, run the subclass hook, set texture coordinates and the read callback, then apply
     * queued adds. Queued adds run after the new container exists and before its init. Init of
     * both groups, the finish hook and the size update follow.
     */
    protected void initGroupFilters() {
        if (!isReady()) {
            groupInitPending = true;
            return;
        }
        glSurfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "init base group filter");
                if (filterGroup != null) {
                    filterGroup.destroy();
                }
                if (groupDrawer != null) {
                    groupDrawer.destroy();
                }
                filterGroup = new YfFilterContainer();
                groupDrawer = new OutputFilterGroup();

                onGroupCreated();
                textureCoords = createTextureCoords();
                groupDrawer.setTextureCoords(cubeBuffer, textureBuffer, textureCoords);
                groupDrawer.setRecording(encodeEnabled);

                //default read pixels from group;
                groupDrawer.setReadCallback(new OutputFilterGroup.PixelReadCallback() {
                    @Override
                    public void onPreviewFrame(byte[] imgData, Camera camera) {
                        //default to do nothing
                    }

                    @Override
                    public boolean onPixelsRead(byte[] currentFrame) {
                        // Every read frame goes to onPreviewBytes, which does nothing unless a
                        // subclass overrides it.
                        onPreviewBytes(currentFrame);
                        return false;
                    }
                });

                drainQueue(initQueue);

                filterGroup.init();
                groupDrawer.init();
                onInitFinished();

                updateSizes();
            }
        });
    }

    abstract boolean isReady();

    protected void onPreviewBytes(byte[] currentFrame) {
    }

    abstract void onInitFinished();

    abstract float[] createTextureCoords();

    protected void onGroupCreated() {
    }

    public void onReset() {
    }

    abstract FilterParams createFilterParams();

    abstract int getInputWidth();

    abstract int getInputHeight();

    abstract int getEncodeWidth();

    abstract int getEncodeHeight();

    /**
     * The container and drawer get encode, view and input sizes from the subclass getters and from
     * viewWidth/viewHeight. inputFilter's target is prepared at the input size while a drawer
     * exists and released otherwise. inputFilter must already be set.
     */
    protected void updateSizes() {
        if (filterGroup != null) {
            filterGroup.onEncodeSizeChanged(getEncodeWidth(), getEncodeHeight());
            filterGroup.onDisplaySizeChanged(viewWidth, viewHeight);
            filterGroup.onInputSizeChanged(getInputWidth(), getInputHeight());
        }
        if (groupDrawer != null) {
            groupDrawer.onEncodeSizeChanged(getEncodeWidth(), getEncodeHeight());
            groupDrawer.onDisplaySizeChanged(viewWidth, viewHeight);
            groupDrawer.onInputSizeChanged(getInputWidth(), getInputHeight());
        }
        inputFilter.onDisplaySizeChanged(viewWidth, viewHeight);

        if (groupDrawer != null) {
            inputFilter.prepareSize(getInputWidth(), getInputHeight());
        } else {
            inputFilter.release();
        }

    }

    public void setSurfaceView(GLSurfaceView glSurfaceView) {
        this.glSurfaceView = glSurfaceView;
    }

    protected boolean encodeEnabled;

    /**
     * Tasks run in FIFO order and are removed under the queue's lock. A task that queues another
     * task on this thread has it run in the same drain.
     */
    protected void drainQueue(Queue<Runnable> queue) {
        synchronized (queue) {
            while (!queue.isEmpty()) {
                queue.poll().run();
            }
        }
    }

    /**
     * Tasks for the GL thread to run after the next drawn frame.
     */
    protected final Queue<Runnable> drawQueue;
    /**
     * Container adds that wait for the next initGroupFilters build.
     */
    protected Queue<Runnable> initQueue;
    protected FaceUnityFilter faceUnityFilter;

    protected void queueDrawTask(Runnable runnable) {
        synchronized (drawQueue) {
            drawQueue.add(runnable);
        }
    }

    /**
     * Blocks the caller until the GL thread has read the frame. It must not be called on the GL
     * thread, because only that thread's next frame releases the semaphore. Width and height are
     * fixed from the view size at the time of the call.
     */
    public void captureBitmap(final PictureSaveTask saveTask) {
        final Semaphore signal = new Semaphore(0);
        final int width = viewWidth;
        final int height = viewHeight;
        final int[] pixels = new int[width * height];
        queueDrawTask(new Runnable() {
            @Override
            public void run() {
                IntBuffer buffer = IntBuffer.allocate(width * height);
                GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
                int[] glPixels = buffer.array();
                // GL rows run bottom-up, so GL row y becomes bitmap row height-y-1. With a height
                // of 4, GL row 0 becomes bitmap row 3.
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        pixels[(height - y - 1) * width + x] = glPixels[width * y + x];
                    }
                }
                signal.release();
            }
        });

        glSurfaceView.requestRender();
        try {
            // On interrupt the trace is printed, and the bitmap is still built from whatever
            // pixels were written by then.
            signal.acquire();
        } catch (InterruptedException e) {
            ThrowableExtension.printStackTrace(e);
        }

        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.copyPixelsFromBuffer(IntBuffer.wrap(pixels));
        saveTask.execute(result);
    }

    /**
     * Destroys only the container and the output group; the SurfaceTexture and inputFilter are not
     * released here.
     */
    public void release() {
        if (filterGroup != null) {
            filterGroup.destroy();
        }
        if (groupDrawer != null) {
            groupDrawer.destroy();
        }
    }

    public interface EncodeListener {
        void onEncodedFrame(byte[] rgbaFrame, int width, int height, long timeUs);

        void onTimestamp(long timestamp);
    }
}

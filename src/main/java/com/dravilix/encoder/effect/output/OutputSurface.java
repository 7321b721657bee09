/*
 * Receives frames through a Surface backed by a SurfaceTexture on an external OES texture, filters
 * them with GL, and hands the read-back pixels to an EncodeCallback. A producer draws into
 * getSurface(), and onFrameAvailable raises a flag that awaitFrame waits on and consumes before
 * latching the image. drawFrame then copies the external texture into a texture through
 * inputFilter and runs it through the filter container. The output group draws the result, and its
 * pixel-read callback forwards the bytes with the encode size and the frame's timestamp.
 * initialize must run first, on a thread with a current GL context; setFilters supplies the
 * time-bound filters that updateFilters adds and removes on each frame.
 */
package com.dravilix.encoder.effect.output;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES20;
import android.util.Log;
import android.view.Surface;

import com.dravilix.encoder.effect.framebuffer.RenderbufferFilter;
import com.dravilix.encoder.effect.group.OutputFilterGroup;
import com.dravilix.encoder.filter.BaseFilter;
import com.dravilix.encoder.filter.FaceUnityFilter;
import com.dravilix.encoder.filter.YfFilterContainer;
import com.dravilix.encoder.filter.entity.FilterParams;
import com.dravilix.encoder.filter.entity.TimeSection;
import com.dravilix.encoder.filter.utils.OpenGlUtils;
import com.dravilix.encoder.filter.utils.TextureRotationUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

public class OutputSurface implements SurfaceTexture.OnFrameAvailableListener {
    private EGL10 egl;
    private EGLDisplay eglDisplay;
    private EGLContext eglContext;
    private EGLSurface eglSurface;

    private SurfaceTexture surfaceTexture;
    private Surface surface;
    /**
     * The SurfaceTexture writes each frame into this texture; drawFrame samples it only through
     * inputFilter.
     */
    private int externalTextureId;
    private int inputTextureId;
    private int outputTextureId;
    private RenderbufferFilter inputFilter;
    private YfFilterContainer filterGroup;
    private OutputFilterGroup groupDrawer;
    protected FloatBuffer cubeBuffer;
    protected FloatBuffer textureBuffer;
    protected float[] textureCoords;

    /**
     * Order matters: the encode size, drawQueue, both buffers and inputFilter must exist before
     * initBaseGroup. That method computes texture coordinates from the size, drains drawQueue,
     * passes the buffers to the drawer and calls updateSizes, which uses inputFilter. Run it on
     * the thread that owns the GL context.
     */
    public void initialize(int width, int height) {
        setEncodeSize(width, height);

        drawQueue = new LinkedList<>();
        cubeBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.CUBE.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        cubeBuffer.put(TextureRotationUtil.CUBE).position(0);
        textureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_NO_ROTATION.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        textureBuffer.put(TextureRotationUtil.TEXTURE_NO_ROTATION).position(0);

        inputFilter = new RenderbufferFilter();
        inputFilter.init();

        initBaseGroup();

        externalTextureId = OpenGlUtils.getExternalOESTextureID();
        surfaceTexture = new SurfaceTexture(externalTextureId);
        // Frames written to surface land on externalTextureId, and this listener is what wakes
        // awaitFrame.
        surfaceTexture.setOnFrameAvailableListener(this);
        surface = new Surface(surfaceTexture);
    }

    /**
     * The context is unbound only when it is current on this thread, and then surface and context
     * are destroyed. Afterwards surface, surfaceTexture and inputFilter are null, so getSurface
     * returns null and later awaitFrame or drawFrame calls cannot work.
     */
    public void release() {
        if (egl != null) {
            if (egl.eglGetCurrentContext().equals(eglContext)) {
                egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            }
            egl.eglDestroySurface(eglDisplay, eglSurface);
            egl.eglDestroyContext(eglDisplay, eglContext);
        }

        surface.release();

        eglDisplay = null;
        eglContext = null;
        eglSurface = null;
        egl = null;
        surface = null;
        surfaceTexture = null;
        inputFilter.destroy();
        inputFilter = null;
    }

    public Surface getSurface() {
        return surface;
    }


    /**
     * onFrameAvailable sets this and awaitFrame clears it, both under frameLock. It is a single
     * flag, so two arrivals before one wait count as one.
     */
    private boolean frameAvailable;
    private Object frameLock = new Object();

    /**
     * Blocks until a frame arrives, waking every 100 ms only to log; there is no overall timeout.
     * The flag is cleared before updateTexImage so that each signal is consumed once. An interrupt
     * is rethrown as RuntimeException. updateTexImage needs the GL context on the calling thread.
     */
    public void awaitFrame() {
        synchronized (frameLock) {
            while (!frameAvailable) {
                try {
                    frameLock.wait(100);
                    if (!frameAvailable) {
                        Log.d("yf_OutputSurface", "Surface frame wait timed out");
                    }
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            frameAvailable = false;
        }
        surfaceTexture.updateTexImage();
    }

    /**
     * Call this after awaitFrame so the external texture holds the new image. timestamp is stored
     * first because the drawer's pixel-read callback reports it through onEncodeFrame.
     * updateFilters runs before any drawing so that the filter set matches ptsUs.
     */
    public void drawFrame(long ptsUs) {
        GLES20.glClearColor(0, 0, 0, 0);
        GLES20.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
        timestamp = ptsUs;

        float[] textureMatrix = new float[16];
        surfaceTexture.getTransformMatrix(textureMatrix);

        updateFilters(ptsUs);

        inputTextureId = inputFilter.onDrawToTexture(externalTextureId);

        // inputFilter receives no transform; the SurfaceTexture matrix goes only to the container
        // and the drawer.
        filterGroup.setTextureTransformMatrix(textureMatrix);
        outputTextureId = filterGroup.onDrawFrame(inputTextureId, cubeBuffer, textureBuffer);

        //draw texture id to surface
        groupDrawer.setTextureTransformMatrix(textureMatrix);
        groupDrawer.setOverrideTextureId(filterGroup.getLastPreviewResult());
        groupDrawer.onDrawFrame(outputTextureId, cubeBuffer, textureBuffer);
    }

    private BaseFilter currentFilter;
    private int currentFilterIndex;
    private boolean faceUnityAdded;
    private FaceUnityFilter faceUnityFilter;
    /**
     * drawFrame writes this, and it is read when the drawer's read callback reaches onEncodeFrame.
     */
    volatile long timestamp;

    /**
     * Set by setFilters; while it is null, updateFilters does nothing.
     */
    private List<BaseFilter> filters;

    // adds or removes the time-bound filters depending on whether the timestamp lies in one of their sections
    private void updateFilters(long ptsUs) {
        if (filters != null) {
            for (BaseFilter filter : filters) {
                // A filter that is not bound to time is added on the first pass and is never
                // removed by this loop.
                if (!filter.isRenderInSpecificPts()) {
                    if (!filter.isAdded()) {
                        addFilter(filter);
                    }
                    continue;
                }
                List<TimeSection> sections = filter.getRenderSections();
                // A time-bound filter with no sections is skipped: it is never added, and if it
                // was already added it is never removed here.
                if (sections == null || sections.isEmpty()) {
                    continue;
                }
                boolean contains = false;
                // Bounds are inclusive, so with the section [1000, 2000] both ptsUs 1000 and ptsUs
                // 2000 count as inside. Sections are already merged by setFilters.
                for (TimeSection timeSection : sections) {
                    if (ptsUs >= timeSection.getStart() && ptsUs <= timeSection.getEnd()) {
                        contains = true;
                        break;
                    }
                }
                // Only a change of state acts. With [1000, 2000], pts 1500 adds the filter, pts
                // 1600 does nothing and pts 2500 removes it by its index.
                if (!filter.isAdded() && contains) {
                    addFilter(filter);
                    Log.d("yf_OutputSurface", "in filter area:" + ptsUs + contains + "," + filter.getClass() + "," +
                            filter.isRenderInSpecificPts());
                    currentFilterIndex = filter.getIndex();
                } else if (filter.isAdded() && !contains) {
                    Log.d("yf_OutputSurface", "not in filter area:" + ptsUs + contains + "," + filter.getClass() + filter.isRenderInSpecificPts());
                    removeFilter(filter.getIndex());
                }
            }
        }
    }

    /**
     * The filter is marked added before it reaches the container, so updateFilters won't add it
     * again on the next frame. A FaceUnity filter gets a callback that ignores its preview frames.
     */
    public void addFilter(BaseFilter filter) {
        currentFilter = filter;
        currentFilterIndex = filter.getIndex();
        filter.setAdded(true);
        if (filter instanceof FaceUnityFilter) {
            faceUnityAdded = true;
            Log.d("yf_OutputSurface", "add face unity filter:" + filter);
            faceUnityFilter = (FaceUnityFilter) filter;
            faceUnityFilter.setOnPreviewFrameUsedCallback(new FaceUnityFilter.OnPreviewFrameUsedCallback() {
                @Override
                public void onPreviewFrameUsed(byte[] currentPreviewFrame) {
                    //do nothing
                }
            });
        }
        addFilterInternal(filter);
    }

    /**
     * Every filter gets the same fixed params: front-camera flip, not landscape, orientation 180.
     * It is also told the camera is the non-front one. Sizes are then pushed again so the new
     * filter receives the encode size.
     */
    private void addFilterInternal(BaseFilter filter) {
        Log.d("yf_OutputSurface", "addFilterInternal: " + filter);
        FilterParams params = new FilterParams();
        params.setFlipFrontCamera(true);
        params.setLandscape(false);
        params.setOrientation(180);
        filter.setParams(params);
        filter.onCameraChanged(false);
        filterGroup.addFilter(filter);
        updateSizes();
    }

    /**
     * Looks the filter up by index in the container's draw list and clears the added flag of the
     * first match only; if nothing matches, nothing is removed. filterGroup is read before its
     * null check, so initialize must have run.
     */
    public void removeFilter(int index) {
        currentFilterIndex = -1;
        currentFilter = null;
        boolean toRemove = false;
        for (BaseFilter filter : filterGroup.getDrawFilters()) {
            if (filter.getIndex() == index) {
                filter.setAdded(false);
                toRemove = true;
                break;
            }
        }
        if (toRemove && filterGroup != null) {
            Log.d("yf_OutputSurface", "removeFilter: " + "--------------------------------" + index);
            // The group reports true when the removed filter is the FaceUnity one; then
            // faceUnityFilter is cleared.
            faceUnityAdded &= !filterGroup.removeFilter(index);
            if (filterGroup.getDrawFilterCount() == 0) {
                groupDrawer.setOverrideTextureId(1);
            }
            if (!faceUnityAdded) {
                faceUnityFilter = null;
            }
            Log.d("yf_OutputSurface", "removeFilter!" + (!faceUnityAdded));
            updateSizes();
        }

    }

    /**
     * Replaces any existing container and drawer, destroying the old ones first. Texture
     * coordinates are built from the encode size for both source and target. The read callback
     * routes every read frame to onEncodeFrame. Queued drawQueue tasks run before both groups are
     * initialised, and then sizes are pushed.
     */
    private void initBaseGroup() {
        Log.d("yf_OutputSurface", "init base group filter");
        if (filterGroup != null) {
            filterGroup.destroy();
        }
        if (groupDrawer != null) {
            groupDrawer.destroy();
        }
        filterGroup = new YfFilterContainer();
        groupDrawer = new OutputFilterGroup();

        textureCoords = TextureRotationUtil.updateTextureCoords(encodeWidth, encodeHeight, encodeWidth, encodeHeight);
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
                onEncodeFrame(currentFrame);
                return false;
            }
        });

        drainQueue(drawQueue);

        filterGroup.init();
        groupDrawer.init();
        updateSizes();
    }

    /**
     * Drops the frame while encoding is off or no callback is set. Otherwise it reports the frame
     * with the encode size and the timestamp that drawFrame stored.
     */
    private void onEncodeFrame(byte[] currentFrame) {
        if (!encodeEnabled || encodeCallback == null) {
            return;
        }
        encodeCallback.onEncodedFrame(currentFrame, encodeWidth, encodeHeight, timestamp);
    }

    private EncodeCallback encodeCallback;

    public void setEncodeCallback(EncodeCallback encodeCallback) {
        this.encodeCallback = encodeCallback;
    }

    private boolean encodeEnabled;

    /**
     * Needs initialize to have run, because the flag is forwarded to groupDrawer.
     */
    public void setEncodeEnabled(boolean enabled) {
        encodeEnabled = enabled;
        groupDrawer.setRecording(encodeEnabled);
    }

    private void setEncodeSize(int width, int height) {
        encodeWidth = width;
        encodeHeight = height;
    }

    /**
     * These are defaults only; initialize replaces them with the caller's size.
     */
    private int encodeWidth = 540;
    private int encodeHeight = 960;

    /**
     * Everything here runs at the encode size: the display and input sizes of the container and
     * drawer, and inputFilter's display size. inputFilter's target is prepared while a drawer
     * exists and released otherwise; after initBaseGroup a drawer is always present.
     */
    protected void updateSizes() {
        if (filterGroup != null) {
            filterGroup.onDisplaySizeChanged(encodeWidth, encodeHeight);
            filterGroup.onInputSizeChanged(encodeWidth, encodeHeight);
        }
        if (groupDrawer != null) {
            groupDrawer.onEncodeSizeChanged(encodeWidth, encodeHeight);
            groupDrawer.onDisplaySizeChanged(encodeWidth, encodeHeight);
            groupDrawer.onInputSizeChanged(encodeWidth, encodeHeight);
        }
        inputFilter.onDisplaySizeChanged(encodeWidth, encodeHeight);

        if (groupDrawer != null) {
            inputFilter.prepareSize(encodeWidth, encodeHeight);
        } else {
            inputFilter.release();
        }

    }

    protected Queue<Runnable> drawQueue;

    /**
     * The queue's lock is held while tasks run, so other threads adding to the queue wait until
     * the drain ends.
     */
    protected void drainQueue(Queue<Runnable> queue) {
        synchronized (queue) {
            while (!queue.isEmpty()) {
                queue.poll().run();
            }
        }
    }

    /**
     * The SurfaceTexture calls this, possibly on another thread. If the flag is still set,
     * awaitFrame has not consumed the previous frame, and that frame may be lost.
     */
    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        synchronized (frameLock) {
            if (frameAvailable) {
                Log.d("yf_OutputSurface", "mFrameAvailable already set, frame could be dropped");
            }
            frameAvailable = true;
            frameLock.notifyAll();
        }
    }

    /**
     * Each time-bound filter's sections are merged before the list is stored. A null list is
     * ignored and the previous list stays in place.
     */
    public void setFilters(List<BaseFilter> filters) {
        if (filters != null) {
            for (BaseFilter filter : filters) {
                Log.d("yf_OutputSurface", "config filters:" + filter.getClass() + "," + filter.isRenderInSpecificPts());
                if (filter.isRenderInSpecificPts()) {
                    List<TimeSection> timeSections = filter.getRenderSections();
                    timeSections = mergeTimeSections(timeSections);
                    for (TimeSection timeSection : timeSections) {
                        Log.d("yf_OutputSurface", "timeSection: " + timeSection);
                    }
                    filter.setRenderSections(timeSections);
                }
            }
            this.filters = filters;
        }
    }


    /**
     * Sorts the given list in place by start. Each section that starts at or before the last kept
     * section's end is folded into it, extending that end when needed. Example: [0,10], [5,20],
     * [20,25], [30,40] become [0,25] and [30,40]. The kept objects are the input sections
     * themselves, with changed ends.
     */
    public ArrayList<TimeSection> mergeTimeSections(List<TimeSection> timeSections) {
        TimeSection last = null;
        ArrayList<TimeSection> resultList = new ArrayList<>();
        Collections.sort(timeSections, new Comparator<TimeSection>() {
            @Override
            public int compare(TimeSection s1, TimeSection s2) {
                return Long.compare(s1.getStart(), s2.getStart());
            }
        });
        for (TimeSection timeSection : timeSections) {
            Log.d("yf_OutputSurface", "timeSection0: " + timeSection.toString());
        }
        for (TimeSection timeSection : timeSections) {
            if (last != null && last.getEnd() >= timeSection.getStart()) {
                if (last.getEnd() < timeSection.getEnd()) {
                    last.setEnd(timeSection.getEnd());
                }
            } else {
                resultList.add(timeSection);
                last = timeSection;
            }
        }
        return resultList;
    }

    /**
     * Receives each frame read back after drawing, at the encode size, stamped with the ptsUs that
     * was passed to drawFrame.
     */
    public interface EncodeCallback {
        void onEncodedFrame(byte[] rgbaFrame, int width, int height, long timeUs);
    }
}

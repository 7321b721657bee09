/*
 * Video render view built on TextureView. MeasureHelper computes the view size from the video
 * size, sample aspect ratio, rotation and chosen aspect mode. SurfaceListener receives the texture
 * lifecycle from the framework, records the texture and its size, and relays each event to
 * registered IRenderCallbacks through InternalSurfaceHolder wrappers. A holder binds the texture
 * to a player either by sharing the SurfaceTexture or by giving the player a Surface. The snapshot
 * methods copy the current frame with getBitmap and reject it until the first frame update has set
 * frameReady.
 */
package com.dravilix.player.extra;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.TextureView;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.dravilix.player.widget.YfCloudPlayer;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class TextureRenderView extends TextureView implements IRenderView {
    private static final String TAG = "Yf_TextureRenderView";
    private MeasureHelper measureHelper;
    private SurfaceListener surfaceListener;
    private Context context;

    public TextureRenderView(Context context) {
        super(context);
        initView(context);
    }

    public TextureRenderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public TextureRenderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * All three constructors route here. The listener is installed at construction, before the
     * view can be attached and its texture become available, so the first availability event is
     * not missed.
     */
    private void initView(Context context) {
        this.context = context;
        measureHelper = new MeasureHelper(this);
        surfaceListener = new SurfaceListener(this);
        setSurfaceTextureListener(surfaceListener);
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean shouldWaitForResize() {
        return false;
    }

    @Override
    protected void onDetachedFromWindow() {
        // willDetach runs before and didDetach after the superclass detach, bracketing it in the
        // listener's state.
        surfaceListener.willDetachFromWindow();
        super.onDetachedFromWindow();
        surfaceListener.didDetachFromWindow();
    }

    @Override
    public void setVideoSize(int videoWidth, int videoHeight) {
        // Non-positive sizes are ignored. For example, 0x720 reported before decoding starts
        // leaves the previous measurement in place and triggers no relayout.
        if ((videoWidth > 0) && (videoHeight > 0)) {
            measureHelper.setVideoSize(videoWidth, videoHeight);
            requestLayout();
        }
    }

    @Override
    public void setVideoSampleAspectRatio(int videoSarNum, int videoSarDen) {
        if ((videoSarNum > 0) && (videoSarDen > 0)) {
            measureHelper.setVideoSampleAspectRatio(videoSarNum, videoSarDen);
            requestLayout();
        }
    }

    @Override
    public void setVideoRotation(int degree) {
        measureHelper.setVideoRotation(degree);
        // Passed to MeasureHelper for sizing, and also applied to the view itself as a rotation in
        // degrees.
        setRotation(degree);
    }

    @Override
    public void setAspectRatio(int aspectRatio) {
        measureHelper.setAspectRatio(aspectRatio);
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The size comes entirely from MeasureHelper using the spec and the stored video
        // parameters. setMeasuredDimension fulfils the measure contract without super.onMeasure.
        measureHelper.doMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(measureHelper.getMeasuredWidth(), measureHelper.getMeasuredHeight());
    }

    public ISurfaceHolder getSurfaceHolder() {
        // Builds a new holder on each call. Before the texture is available, the holder wraps null
        // and its openSurface returns null.
        return new InternalSurfaceHolder(this, surfaceListener.surfaceTexture, surfaceListener);
    }

    /**
     * 保存截图文件
     *
     * @param dirPath 文件存储路径
     * @param fileName 文件名
     * @param listener 结果回调
     */
    public void saveSnapshot(String dirPath, String fileName, YfCloudPlayer.OnCaptureResultListener listener) {
        captureListener = listener;
        SnapshotSaveTask saveTask = new SnapshotSaveTask(new File(dirPath), fileName, listener, context);
        long start = System.currentTimeMillis();
        // getBitmap runs on the calling thread. Only JPEG encoding and file writing move to the
        // background task.
        Bitmap bitmap = getBitmap();
        long end = System.currentTimeMillis();
        Log.d(TAG, "截图耗时：" + (end - start));
        // A frame is usable only if getBitmap returned one and at least one frame update has
        // arrived. Otherwise the listener is told null right away.
        boolean unavailable = bitmap == null || !frameReady;
        if (unavailable && captureListener != null) {
            captureListener.onCaptureResult(null);
        } else {
            // An AsyncTask executes once, so a new task is built for every snapshot.
            saveTask.execute(bitmap);
        }
    }

    private YfCloudPlayer.OnCaptureResultListener captureListener;
    private boolean frameReady;

    public Bitmap getSnapshot() {
        long start = System.currentTimeMillis();
        Bitmap bitmap = getBitmap();
        long end = System.currentTimeMillis();
        Log.d(TAG, "截图耗时：" + (end - start));
        // Same availability rule as saveSnapshot, but the bitmap is returned to the caller instead
        // of being saved.
        boolean unavailable = bitmap == null || !frameReady;
        if (unavailable) {
            return null;
        } else {
            return bitmap;
        }
    }

    @Override
    public void addRenderCallback(IRenderCallback callback) {
        surfaceListener.addRenderCallback(callback);
    }

    @Override
    public void removeRenderCallback(IRenderCallback callback) {
        surfaceListener.removeRenderCallback(callback);
    }

    @Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);
        // Reports this class name to accessibility services rather than the TextureView name.
        event.setClassName(TextureRenderView.class.getName());
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setClassName(TextureRenderView.class.getName());
    }

    /**
     * Keeps the texture across framework callbacks and relays each lifecycle event to every
     * registered callback. The callbacks are held in a concurrent map, used as a set with each key
     * mapped to itself, so a callback added or removed during a relay does not break the
     * iteration.
     */
    private final class SurfaceListener implements TextureView.SurfaceTextureListener,
            SurfaceStateListener {
        private SurfaceTexture surfaceTexture;
        private boolean keepSurface = true;
        private boolean detaching = false;
        private boolean detached = false;
        private Map<IRenderCallback, Object> callbacks
                = new ConcurrentHashMap<IRenderCallback, Object>();
        private boolean hasSize;
        private int width;
        private int height;
        private WeakReference<TextureRenderView> owner;

        public SurfaceListener(TextureRenderView tv) {
            this.owner = new WeakReference<TextureRenderView>(tv);
        }

        public void setKeepSurface(boolean keep) {
            this.keepSurface = keep;
        }

        public void addRenderCallback(IRenderCallback callback) {
            // Putting the same callback again replaces its entry, so it is never notified twice
            // per event.
            callbacks.put(callback, callback);

            // A callback registered late gets a replay through one shared holder: created if a
            // texture exists, then changed if a size is known. For example, after the texture
            // arrives and resizes to 1080x1920, a new callback receives onSurfaceCreated(h, 1080,
            // 1920) and then onSurfaceChanged(h, 0, 1080, 1920).
            ISurfaceHolder surfaceHolder = null;
            if (surfaceTexture != null) {
                if (surfaceHolder == null)
                    surfaceHolder = new InternalSurfaceHolder(owner.get(), surfaceTexture, this);

                callback.onSurfaceCreated(surfaceHolder, width, height);
            }
            if (hasSize) {
                if (surfaceHolder == null)
                    surfaceHolder = new InternalSurfaceHolder(owner.get(), surfaceTexture, this);

                callback.onSurfaceChanged(surfaceHolder, 0, width, height);
            }
        }

        public void removeRenderCallback(IRenderCallback callback) {
            callbacks.remove(callback);
        }

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
            Log.d(TAG, "onSurfaceTextureAvailable");
            // On first availability the texture is stored and the size is reset. Callbacks
            // therefore see 0x0 on creation, and the real size arrives through
            // onSurfaceTextureSizeChanged.
            if (this.surfaceTexture == null) {
                this.surfaceTexture = surfaceTexture;

                this.hasSize = false;
                this.width = 0;
                this.height = 0;

                ISurfaceHolder surfaceHolder = new InternalSurfaceHolder(owner.get(), this.surfaceTexture, this);
                for (IRenderCallback callback : callbacks.keySet()) {
                    callback.onSurfaceCreated(surfaceHolder, 0, 0);
                }
            } else {
                // A texture is already kept from earlier, so it is reattached to the view and
                // callbacks are not notified again.
                TextureRenderView.this.setSurfaceTexture(this.surfaceTexture);
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
            Log.d(TAG, "onSurfaceTextureSizeChanged");
            // Records the texture and the new size, then reports the change with format 0 to every
            // callback.
            this.surfaceTexture = surfaceTexture;

            this.hasSize = true;
            this.width = width;
            this.height = height;

            ISurfaceHolder surfaceHolder = new InternalSurfaceHolder(owner.get(), surfaceTexture, this);
            for (IRenderCallback callback : callbacks.keySet()) {
                callback.onSurfaceChanged(surfaceHolder, 0, width, height);
            }
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            // Clears the size so that later registrants get no stale onSurfaceChanged replay. The
            // stored texture is kept.
            this.hasSize = false;
            this.width = 0;
            this.height = 0;

            ISurfaceHolder surfaceHolder = new InternalSurfaceHolder(owner.get(), surfaceTexture, this);
            for (IRenderCallback callback : callbacks.keySet()) {
                callback.onSurfaceDestroyed(surfaceHolder);
            }

            Log.d(TAG, "onSurfaceTextureDestroyed: destroy: " + keepSurface);
            // The field is set whenever availability was reported, so this normally returns false.
            // The view then leaves the texture alive for the reattach branch in
            // onSurfaceTextureAvailable.
            return this.surfaceTexture == null; // 返回true时，由框架释放SurfaceTexture
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
            // Called for every new frame. The first call makes snapshots possible.
            frameReady = true;
        }

        public void willDetachFromWindow() {
            Log.d(TAG, "willDetachFromWindow()");
            detaching = true;
        }

        public void didDetachFromWindow() {
            Log.d(TAG, "didDetachFromWindow()");
            detached = true;
        }
    }

    /**
     * Static, so it reaches the view only through the renderView reference it was given.
     */
    private static final class InternalSurfaceHolder implements ISurfaceHolder {
        private TextureRenderView renderView;
        private SurfaceTexture surfaceTexture;
        private Surface surface;
        private SurfaceStateListener surfaceListener;

        public InternalSurfaceHolder(TextureRenderView renderView,
                                     SurfaceTexture surfaceTexture,
                                     SurfaceStateListener surfaceListener) {
            Log.d(TAG, "build InternalSurfaceHolder");
            this.renderView = renderView;
            this.surfaceTexture = surfaceTexture;
            this.surfaceListener = surfaceListener;
        }

        @Override
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        public void bindToMediaPlayer(YfCloudPlayer player) {
            // A null player is ignored.
            if (player != null) {
                // Players that share textures on API 16 and above disable surface keeping. If the
                // player already owns a texture, the view adopts it. Otherwise the player receives
                // this view's texture and its listener. Any other player is given a Surface from
                // openSurface, which is null when no texture exists.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                        && (player instanceof TextureMediaPlayer)) {
                    TextureMediaPlayer textureMediaPlayer = ((TextureMediaPlayer) player);
                    renderView.surfaceListener.setKeepSurface(false);
                    SurfaceTexture other = textureMediaPlayer.getSurfaceTexture();
                    if (other != null) {
                        renderView.setSurfaceTexture(other);
                    } else {
                        textureMediaPlayer.setSurfaceTexture(surfaceTexture);
                        textureMediaPlayer.setSurfaceListener(renderView.surfaceListener);
                    }
                } else {
                    player.setSurface(openSurface());
                }
            }
        }

        @Override
        public View getSurfaceView() {
            return renderView;
        }

        @Override
        public IRenderView getRenderView() {
            return renderView;
        }

        @Override
        public SurfaceHolder getSurfaceHolder() {
            // A texture-based view has no SurfaceHolder. Callers use getSurfaceTexture or
            // openSurface instead.
            return null;
        }

        @Override
        public SurfaceTexture getSurfaceTexture() {
            return surfaceTexture;
        }

        @Override
        public Surface openSurface() {
            if (surfaceTexture == null)
                return null;

            // Builds a new Surface around the texture on each call.
            return new Surface(surfaceTexture);
        }

        @Override
        public void releaseSurface() {
            // Releases only the Surface held in this field and nulls it, so a repeated call does
            // nothing.
            if (surface != null) {
                surface.release();
                surface = null;
            }
        }
    }
}

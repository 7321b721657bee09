package com.qiniu.pili.droid.rtcstreaming;

import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

/**
 * An app window for one remote user's video: the GLSurfaceView it shows in, and where that user's
 * picture goes in the mixed stream (pixels, or fractions of the mix size). MeetingSession attaches
 * a user on video-on and detaches it on video-off; the listener hears when the surface is ready.
 */
public class RemoteView {
    public interface Listener {
        void onRemoteViewReady(RemoteView view);
    }

    private final GLSurfaceView surfaceView;
    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Listener l = listener;
            if (l != null) {
                l.onRemoteViewReady(RemoteView.this);
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
        }
    };
    private Rect mixOverlayRect;
    private RectF mixOverlayRectF;
    private volatile String userId;
    private volatile Listener listener;

    public RemoteView(GLSurfaceView surfaceView) {
        this.surfaceView = surfaceView;
        surfaceView.getHolder().addCallback(surfaceCallback);
    }

    public GLSurfaceView getSurfaceView() {
        return surfaceView;
    }

    public Rect getMixOverlayRect() {
        return mixOverlayRect;
    }

    public void setMixOverlayRect(Rect rect) {
        mixOverlayRect = rect;
    }

    public RectF getMixOverlayRectF() {
        return mixOverlayRectF;
    }

    public void setMixOverlayRectF(RectF rect) {
        mixOverlayRectF = rect;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public String getUserId() {
        return userId;
    }

    /** Shows userId's video here; returns the render id, the surface view's id. */
    public int attachUser(String userId) {
        this.userId = userId;
        return surfaceView.getId();
    }

    public void detachUser() {
        userId = null;
    }

    public void setVisibility(int visibility) {
        surfaceView.setVisibility(visibility);
    }

    public void release() {
        detachUser();
        listener = null;
        surfaceView.getHolder().removeCallback(surfaceCallback);
    }
}

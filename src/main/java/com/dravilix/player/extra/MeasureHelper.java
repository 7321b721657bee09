package com.dravilix.player.extra;

import android.view.View;
import android.view.View.MeasureSpec;

/**
 * Works out a render view's size from the parent's measure specs and the video: its size, sample
 * aspect ratio, rotation and the aspect-ratio mode set (see IRenderView). The video keeps its
 * shape unless the mode is AR_MATCH_PARENT.
 */
public class MeasureHelper {
    private final View view;
    private int videoWidth;
    private int videoHeight;
    private int videoSarNum = 1;
    private int videoSarDen = 1;
    private int videoRotation;
    private int aspectRatio = IRenderView.AR_ASPECT_FIT_PARENT;
    private int measuredWidth;
    private int measuredHeight;

    public MeasureHelper(View view) {
        this.view = view;
    }

    public void setVideoSize(int videoWidth, int videoHeight) {
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
    }

    public void setVideoSampleAspectRatio(int videoSarNum, int videoSarDen) {
        this.videoSarNum = videoSarNum;
        this.videoSarDen = videoSarDen;
    }

    public void setVideoRotation(int videoRotation) {
        this.videoRotation = videoRotation;
    }

    public void setAspectRatio(int aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    public void doMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The view itself is rotated, so at 90 and 270 degrees its width lies along the parent's
        // height.
        if (videoRotation == 90 || videoRotation == 270) {
            int spec = widthMeasureSpec;
            widthMeasureSpec = heightMeasureSpec;
            heightMeasureSpec = spec;
        }
        if (videoWidth <= 0 || videoHeight <= 0) {
            measuredWidth = View.getDefaultSize(view.getMinimumWidth(), widthMeasureSpec);
            measuredHeight = View.getDefaultSize(view.getMinimumHeight(), heightMeasureSpec);
            return;
        }
        double displayWidth = (double) videoWidth * videoSarNum / videoSarDen;
        double aspect = displayWidth / videoHeight;
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int width;
        int height;
        if (widthMode == MeasureSpec.UNSPECIFIED && heightMode == MeasureSpec.UNSPECIFIED) {
            width = (int) displayWidth;
            height = videoHeight;
        } else if (widthMode == MeasureSpec.UNSPECIFIED) {
            height = heightSize;
            width = (int) (heightSize * aspect);
        } else if (heightMode == MeasureSpec.UNSPECIFIED) {
            width = widthSize;
            height = (int) (widthSize / aspect);
        } else if (aspectRatio == IRenderView.AR_MATCH_PARENT) {
            width = widthSize;
            height = heightSize;
        } else {
            // Fitting bounds the wider side by the parent; filling bounds the other side.
            boolean wider = aspect * heightSize > widthSize;
            if (wider == (aspectRatio == IRenderView.AR_ASPECT_FILL_PARENT)) {
                height = heightSize;
                width = (int) (heightSize * aspect);
            } else {
                width = widthSize;
                height = (int) (widthSize / aspect);
            }
        }
        measuredWidth = width;
        measuredHeight = height;
    }

    public int getMeasuredWidth() {
        return measuredWidth;
    }

    public int getMeasuredHeight() {
        return measuredHeight;
    }
}

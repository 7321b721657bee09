package com.dravilix.encoder.effect.framebuffer;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.dravilix.encoder.filter.BaseFilter;
import com.dravilix.encoder.filter.utils.OpenGlUtils;

/**
 * Draws the camera's (or a decoder's) external OES texture: straight into the bound target with
 * onDrawFrame, or into its own framebuffer texture with onDrawToTexture, which the filter chain
 * then reads as a plain 2D texture.
 */
public class FrameBufferFilter extends BaseFilter {
    private static final String OES_FRAGMENT_SHADER = ""
            + "#extension GL_OES_EGL_image_external : require\n"
            + "varying highp vec2 textureCoordinate;\n"
            + "uniform samplerExternalOES inputImageTexture;\n"
            + "void main()\n"
            + "{\n"
            + "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n"
            + "}";

    protected int[] mFrameBuffers;
    protected int[] mFrameBufferTextures;
    protected int mFrameWidth = -1;
    protected int mFrameHeight = -1;

    public FrameBufferFilter() {
        super(NO_FILTER_VERTEX_SHADER, OES_FRAGMENT_SHADER);
    }

    @Override
    protected int getTextureTarget() {
        return GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
    }

    /** Returns the framebuffer texture, or NO_TEXTURE before prepareSize. */
    @Override
    public int onDrawToTexture(int textureId) {
        if (mFrameBuffers == null) {
            return OpenGlUtils.NO_TEXTURE;
        }
        GLES20.glViewport(0, 0, mFrameWidth, mFrameHeight);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBuffers[0]);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        onDrawFrame(textureId, mGLCubeBuffer, mGLTextureBuffer);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        return mFrameBufferTextures[0];
    }

    /** (Re)builds the framebuffer at width x height; the same size keeps the one there. */
    public void prepareSize(int width, int height) {
        if (mFrameBuffers != null && (width != mFrameWidth || height != mFrameHeight)) {
            release();
        }
        if (mFrameBuffers != null) {
            return;
        }
        mFrameWidth = width;
        mFrameHeight = height;
        mFrameBuffers = new int[1];
        mFrameBufferTextures = new int[1];
        OpenGlUtils.createFrameBuffer(mFrameBuffers, mFrameBufferTextures, width, height);
        onFramebufferCreated(width, height);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    /** Runs with the new framebuffer bound, to attach more buffers. */
    protected void onFramebufferCreated(int width, int height) {
    }

    public void release() {
        if (mFrameBufferTextures != null) {
            GLES20.glDeleteTextures(1, mFrameBufferTextures, 0);
            mFrameBufferTextures = null;
        }
        if (mFrameBuffers != null) {
            GLES20.glDeleteFramebuffers(1, mFrameBuffers, 0);
            mFrameBuffers = null;
        }
        mFrameWidth = -1;
        mFrameHeight = -1;
    }

    @Override
    protected void onDestroy() {
        release();
        super.onDestroy();
    }
}

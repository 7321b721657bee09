package com.dravilix.encoder.effect.framebuffer;

import android.opengl.GLES20;

/**
 * The offscreen pipeline's FrameBufferFilter: its framebuffer also carries a depth renderbuffer
 * of the same size, so the frame it draws has depth like a window surface's.
 */
public class RenderbufferFilter extends FrameBufferFilter {
    private int[] mRenderbuffers;

    @Override
    protected void onFramebufferCreated(int width, int height) {
        mRenderbuffers = new int[1];
        GLES20.glGenRenderbuffers(1, mRenderbuffers, 0);
        GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, mRenderbuffers[0]);
        GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, width, height);
        GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT,
                GLES20.GL_RENDERBUFFER, mRenderbuffers[0]);
        GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, 0);
    }

    @Override
    public void release() {
        if (mRenderbuffers != null) {
            GLES20.glDeleteRenderbuffers(1, mRenderbuffers, 0);
            mRenderbuffers = null;
        }
        super.release();
    }
}

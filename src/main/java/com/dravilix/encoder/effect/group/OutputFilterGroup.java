package com.dravilix.encoder.effect.group;

import android.hardware.Camera;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.dravilix.encoder.filter.BaseFilter;
import com.dravilix.encoder.filter.utils.OpenGlUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws the chain's result to the screen (the current window surface at display size), with the
 * texture coordinates and the SurfaceTexture's transform matrix. While recording it also draws
 * the result at encode size into a framebuffer of its own and reads the RGBA pixels back (rows
 * from the frame's top) to its PixelReadCallback.
 */
public class OutputFilterGroup extends BaseFilter {
    private static final String VERTEX_SHADER = ""
            + "attribute vec4 position;\n"
            + "attribute vec4 inputTextureCoordinate;\n"
            + "uniform mat4 textureTransform;\n"
            + "varying vec2 textureCoordinate;\n"
            + "void main()\n"
            + "{\n"
            + "    gl_Position = position;\n"
            + "    textureCoordinate = (textureTransform * inputTextureCoordinate).xy;\n"
            + "}";

    public interface PixelReadCallback {
        void onPreviewFrame(byte[] imgData, Camera camera);

        /** Returns true when it keeps the array, so the next frame is read into a new one. */
        boolean onPixelsRead(byte[] currentFrame);
    }

    private static final float[] IDENTITY = new float[16];

    static {
        Matrix.setIdentityM(IDENTITY, 0);
    }

    private int mGLUniformTransform;
    private FloatBuffer mCoordsBuffer;
    private int mOverrideTextureId = OpenGlUtils.NO_TEXTURE;
    private boolean mRecording;
    private PixelReadCallback mReadCallback;
    private int[] mEncodeFrameBuffer;
    private int[] mEncodeTexture;
    private int mBufferWidth;
    private int mBufferHeight;
    private byte[] mPixels;

    public OutputFilterGroup() {
        super(VERTEX_SHADER, NO_FILTER_FRAGMENT_SHADER);
    }

    @Override
    public void onInit() {
        super.onInit();
        mGLUniformTransform = GLES20.glGetUniformLocation(mGLProgId, "textureTransform");
    }

    /** The screen is drawn with cubeBuffer and these texture coordinates. */
    public void setTextureCoords(FloatBuffer cubeBuffer, FloatBuffer textureBuffer, float[] textureCoords) {
        mGLCubeBuffer = cubeBuffer;
        mCoordsBuffer = ByteBuffer.allocateDirect(textureCoords.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        mCoordsBuffer.put(textureCoords).position(0);
    }

    /**
     * A texture shown on the screen in place of the one drawn (the chain's preview result). The
     * renderers set 1 when the chain is left empty: then the texture drawn shows again.
     */
    public void setOverrideTextureId(int textureId) {
        mOverrideTextureId = textureId;
    }

    public void setRecording(boolean recording) {
        mRecording = recording;
    }

    public void setReadCallback(PixelReadCallback callback) {
        mReadCallback = callback;
    }

    private float[] mDrawMatrix = IDENTITY;

    @Override
    protected void onDrawArraysPre() {
        GLES20.glUniformMatrix4fv(mGLUniformTransform, 1, false, mDrawMatrix, 0);
    }

    @Override
    public int onDrawFrame(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        FloatBuffer coords = mCoordsBuffer != null ? mCoordsBuffer : mGLTextureBuffer;
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glViewport(0, 0, mOutputWidth, mOutputHeight);
        mDrawMatrix = mTextureTransformMatrix != null ? mTextureTransformMatrix : IDENTITY;
        int screenTexture = mOverrideTextureId > 1 ? mOverrideTextureId : textureId;
        int result = super.onDrawFrame(screenTexture, mGLCubeBuffer, coords);
        if (!mRecording || mReadCallback == null || mEncodeWidth <= 0 || mEncodeHeight <= 0) {
            return result;
        }
        prepareEncodeBuffer();
        // Drawn without the transform: row 0 of the framebuffer is the frame's top row, so the
        // pixels read back run top to bottom as the encoder wants them.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mEncodeFrameBuffer[0]);
        GLES20.glViewport(0, 0, mEncodeWidth, mEncodeHeight);
        mDrawMatrix = IDENTITY;
        super.onDrawFrame(textureId, mGLCubeBuffer, coords);
        if (mPixels == null || mPixels.length != mEncodeWidth * mEncodeHeight * 4) {
            mPixels = new byte[mEncodeWidth * mEncodeHeight * 4];
        }
        GLES20.glReadPixels(0, 0, mEncodeWidth, mEncodeHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE,
                ByteBuffer.wrap(mPixels));
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glViewport(0, 0, mOutputWidth, mOutputHeight);
        if (mReadCallback.onPixelsRead(mPixels)) {
            mPixels = null;
        }
        return result;
    }

    private void prepareEncodeBuffer() {
        if (mEncodeFrameBuffer != null && mBufferWidth == mEncodeWidth && mBufferHeight == mEncodeHeight) {
            return;
        }
        releaseEncodeBuffer();
        mBufferWidth = mEncodeWidth;
        mBufferHeight = mEncodeHeight;
        mEncodeFrameBuffer = new int[1];
        mEncodeTexture = new int[1];
        OpenGlUtils.createFrameBuffer(mEncodeFrameBuffer, mEncodeTexture, mEncodeWidth, mEncodeHeight);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    private void releaseEncodeBuffer() {
        if (mEncodeFrameBuffer != null) {
            GLES20.glDeleteTextures(1, mEncodeTexture, 0);
            GLES20.glDeleteFramebuffers(1, mEncodeFrameBuffer, 0);
            mEncodeFrameBuffer = null;
            mEncodeTexture = null;
        }
    }

    @Override
    protected void onDestroy() {
        releaseEncodeBuffer();
        super.onDestroy();
    }
}

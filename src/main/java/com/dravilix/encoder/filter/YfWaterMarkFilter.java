package com.dravilix.encoder.filter;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.dravilix.encoder.filter.utils.OpenGlUtils;

import java.nio.FloatBuffer;

/**
 * Lays a bitmap over the image, at its own pixel size, its top-left corner at a pixel position of
 * the input. The bitmap goes up as a texture on the GL thread at the first draw after it is set.
 */
public class YfWaterMarkFilter extends YfEffectFilter {
    private static final String WATER_MARK_FRAGMENT_SHADER = ""
            + "uniform sampler2D markTexture;\n"
            // x, y, width, height of the mark in texture coordinates, y from the bottom
            + "uniform vec4 markRect;\n"
            + "void main()\n"
            + "{\n"
            + "    vec4 color = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    vec2 p = (textureCoordinate - markRect.xy) / markRect.zw;\n"
            + "    if (p.x >= 0.0 && p.x <= 1.0 && p.y >= 0.0 && p.y <= 1.0) {\n"
            // the bitmap's first row went up at t = 0, so it is read upside down; its colours
            // are premultiplied
            + "        vec4 mark = texture2D(markTexture, vec2(p.x, 1.0 - p.y));\n"
            + "        color = vec4(mark.rgb + color.rgb * (1.0 - mark.a), color.a);\n"
            + "    }\n"
            + "    gl_FragColor = color;\n"
            + "}";
    private static final int MARK_TEXTURE_UNIT = 3;

    protected Bitmap mBitmap;
    protected int mMarkTexture = OpenGlUtils.NO_TEXTURE;
    private int mMarkX;
    private int mMarkY;
    private int mGLUniformMark;
    private int mGLUniformMarkRect;

    public YfWaterMarkFilter() {
        super(WATER_MARK_FRAGMENT_SHADER);
    }

    /**
     * Shows the bitmap with its top-left corner x, y pixels from the input's top-left corner; a
     * null bitmap takes the mark away. Takes effect at the next frame.
     */
    public void setWaterMark(final Bitmap bitmap, final int x, final int y) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                deleteMarkTexture();
                mBitmap = bitmap;
                mMarkX = x;
                mMarkY = y;
            }
        });
    }

    @Override
    public void onInit() {
        super.onInit();
        mGLUniformMark = GLES20.glGetUniformLocation(mGLProgId, "markTexture");
        mGLUniformMarkRect = GLES20.glGetUniformLocation(mGLProgId, "markRect");
    }

    @Override
    public int onDrawFrame(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        runPendingOnDrawTasks();
        if (isInitialized() && mBitmap != null) {
            onUpdateMark();
        }
        return super.onDrawFrame(textureId, cubeBuffer, textureBuffer);
    }

    /** Brings the mark texture up to date with mBitmap; runs before the input is bound. */
    protected void onUpdateMark() {
        if (mMarkTexture == OpenGlUtils.NO_TEXTURE) {
            mMarkTexture = OpenGlUtils.loadTexture(mBitmap, OpenGlUtils.NO_TEXTURE);
        }
    }

    @Override
    protected void onDrawArraysPre() {
        super.onDrawArraysPre();
        if (mMarkTexture == OpenGlUtils.NO_TEXTURE || mInputWidth <= 0 || mInputHeight <= 0) {
            // Outside the image: the shader keeps every pixel as it is.
            GLES20.glUniform4f(mGLUniformMarkRect, 2f, 2f, 1f, 1f);
            return;
        }
        float width = (float) mBitmap.getWidth() / mInputWidth;
        float height = (float) mBitmap.getHeight() / mInputHeight;
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + MARK_TEXTURE_UNIT);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mMarkTexture);
        GLES20.glUniform1i(mGLUniformMark, MARK_TEXTURE_UNIT);
        GLES20.glUniform4f(mGLUniformMarkRect, (float) mMarkX / mInputWidth,
                1f - (float) mMarkY / mInputHeight - height, width, height);
    }

    @Override
    protected void onDrawArraysAfter() {
        super.onDrawArraysAfter();
        if (mMarkTexture != OpenGlUtils.NO_TEXTURE) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + MARK_TEXTURE_UNIT);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        }
    }

    private void deleteMarkTexture() {
        if (mMarkTexture != OpenGlUtils.NO_TEXTURE) {
            GLES20.glDeleteTextures(1, new int[]{mMarkTexture}, 0);
            mMarkTexture = OpenGlUtils.NO_TEXTURE;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        deleteMarkTexture();
    }
}

package com.dravilix.encoder.filter;

import android.opengl.GLES20;
import android.os.SystemClock;

/**
 * The effect filters' common part: a fragment shader over the plain vertex shader, given the
 * seconds since init as "time" and the input's pixel size as "inputSize". A shader that leaves
 * either out gets location -1, which GL ignores.
 */
abstract class YfEffectFilter extends BaseFilter {
    /** Shader head: precision, the varying and the uniforms every effect may read. */
    static final String EFFECT_HEADER = ""
            + "#ifdef GL_FRAGMENT_PRECISION_HIGH\n"
            + "precision highp float;\n"
            + "#else\n"
            + "precision mediump float;\n"
            + "#endif\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform float time;\n"
            + "uniform vec2 inputSize;\n";

    private int mGLUniformTime;
    private int mGLUniformInputSize;
    private long mStartTime;

    YfEffectFilter(String fragmentBody) {
        super(NO_FILTER_VERTEX_SHADER, EFFECT_HEADER + fragmentBody);
    }

    @Override
    public void onInit() {
        super.onInit();
        mGLUniformTime = GLES20.glGetUniformLocation(mGLProgId, "time");
        mGLUniformInputSize = GLES20.glGetUniformLocation(mGLProgId, "inputSize");
        mStartTime = SystemClock.elapsedRealtime();
    }

    @Override
    protected void onDrawArraysPre() {
        super.onDrawArraysPre();
        GLES20.glUniform1f(mGLUniformTime, (SystemClock.elapsedRealtime() - mStartTime) / 1000f);
        GLES20.glUniform2f(mGLUniformInputSize, mInputWidth, mInputHeight);
    }
}

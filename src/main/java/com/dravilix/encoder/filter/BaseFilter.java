package com.dravilix.encoder.filter;

import android.opengl.GLES20;

import com.dravilix.encoder.filter.entity.FilterParams;
import com.dravilix.encoder.filter.entity.TimeSection;
import com.dravilix.encoder.filter.utils.OpenGlUtils;
import com.dravilix.encoder.filter.utils.TextureRotationUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.LinkedList;
import java.util.List;

/**
 * A GLES 2.0 filter: draws a texture through a vertex and a fragment shader into whatever
 * framebuffer is bound. The plain filter copies its input. Effects pass their own shaders to the
 * (vertex, fragment) constructor and set their uniforms in onInit and onDrawArraysPre; the
 * shaders must keep the attribute and sampler names below.
 */
public class BaseFilter {
    public static final String NO_FILTER_VERTEX_SHADER = ""
            + "attribute vec4 position;\n"
            + "attribute vec4 inputTextureCoordinate;\n"
            + "varying vec2 textureCoordinate;\n"
            + "void main()\n"
            + "{\n"
            + "    gl_Position = position;\n"
            + "    textureCoordinate = inputTextureCoordinate.xy;\n"
            + "}";
    public static final String NO_FILTER_FRAGMENT_SHADER = ""
            + "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "void main()\n"
            + "{\n"
            + "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n"
            + "}";

    private final LinkedList<Runnable> mRunOnDraw = new LinkedList<Runnable>();
    private final String mVertexShader;
    private final String mFragmentShader;
    protected int mGLProgId;
    protected int mGLAttribPosition;
    protected int mGLUniformTexture;
    protected int mGLAttribTextureCoordinate;
    protected int mInputWidth;
    protected int mInputHeight;
    protected int mOutputWidth;
    protected int mOutputHeight;
    protected int mEncodeWidth;
    protected int mEncodeHeight;
    protected FloatBuffer mGLCubeBuffer;
    protected FloatBuffer mGLTextureBuffer;
    protected float[] mTextureTransformMatrix;
    /** Keep-effect filters are merged after the plain ones, before the output-frame ones. */
    protected boolean mNeedKeepEffect;
    private boolean mNeedDrawOutputFrame;
    private boolean mIsInitialized;
    private boolean mAdded;
    private int mIndex;
    /** Null while the filter draws on every frame; set, it draws only inside these sections. */
    private List<TimeSection> mRenderSections;

    public BaseFilter() {
        this(NO_FILTER_VERTEX_SHADER, NO_FILTER_FRAGMENT_SHADER);
    }

    public BaseFilter(String vertexShader, String fragmentShader) {
        mVertexShader = vertexShader;
        mFragmentShader = fragmentShader;
        mGLCubeBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.CUBE.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        mGLCubeBuffer.put(TextureRotationUtil.CUBE).position(0);
        mGLTextureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_NO_ROTATION.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        mGLTextureBuffer.put(TextureRotationUtil.TEXTURE_NO_ROTATION).position(0);
    }

    public void init() {
        onInit();
        mIsInitialized = true;
    }

    /** Builds the program; needs a current GL context. */
    public void onInit() {
        mGLProgId = OpenGlUtils.loadProgram(mVertexShader, mFragmentShader);
        mGLAttribPosition = GLES20.glGetAttribLocation(mGLProgId, "position");
        mGLUniformTexture = GLES20.glGetUniformLocation(mGLProgId, "inputImageTexture");
        mGLAttribTextureCoordinate = GLES20.glGetAttribLocation(mGLProgId, "inputTextureCoordinate");
    }

    public void destroy() {
        mIsInitialized = false;
        if (mGLProgId != 0) {
            GLES20.glDeleteProgram(mGLProgId);
            mGLProgId = 0;
        }
        onDestroy();
    }

    protected void onDestroy() {
    }

    public boolean isInitialized() {
        return mIsInitialized;
    }

    public void onInputSizeChanged(int width, int height) {
        mInputWidth = width;
        mInputHeight = height;
    }

    public void onDisplaySizeChanged(int width, int height) {
        mOutputWidth = width;
        mOutputHeight = height;
    }

    public void onEncodeSizeChanged(int width, int height) {
        mEncodeWidth = width;
        mEncodeHeight = height;
    }

    public void setTextureTransformMatrix(float[] matrix) {
        mTextureTransformMatrix = matrix;
    }

    /** The texture unit target the input is bound to; an external (camera) input overrides it. */
    protected int getTextureTarget() {
        return GLES20.GL_TEXTURE_2D;
    }

    /**
     * Draws the texture over the cube into the bound framebuffer. Returns OpenGlUtils.NOT_INIT
     * before init, else OpenGlUtils.ON_DRAWN.
     */
    public int onDrawFrame(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        GLES20.glUseProgram(mGLProgId);
        runPendingOnDrawTasks();
        if (!mIsInitialized) {
            return OpenGlUtils.NOT_INIT;
        }
        cubeBuffer.position(0);
        GLES20.glVertexAttribPointer(mGLAttribPosition, 2, GLES20.GL_FLOAT, false, 0, cubeBuffer);
        GLES20.glEnableVertexAttribArray(mGLAttribPosition);
        textureBuffer.position(0);
        GLES20.glVertexAttribPointer(mGLAttribTextureCoordinate, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
        GLES20.glEnableVertexAttribArray(mGLAttribTextureCoordinate);
        if (textureId != OpenGlUtils.NO_TEXTURE) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(getTextureTarget(), textureId);
            GLES20.glUniform1i(mGLUniformTexture, 0);
        }
        onDrawArraysPre();
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(mGLAttribPosition);
        GLES20.glDisableVertexAttribArray(mGLAttribTextureCoordinate);
        onDrawArraysAfter();
        GLES20.glBindTexture(getTextureTarget(), 0);
        return OpenGlUtils.ON_DRAWN;
    }

    public int onDrawFrame(int textureId) {
        return onDrawFrame(textureId, mGLCubeBuffer, mGLTextureBuffer);
    }

    /** The plain filter has no target of its own: it draws into the bound framebuffer. */
    public int onDrawToTexture(int textureId) {
        return onDrawFrame(textureId);
    }

    /** Runs after the program and the input are bound, before the draw: set uniforms here. */
    protected void onDrawArraysPre() {
    }

    protected void onDrawArraysAfter() {
    }

    /** Queues GL work from any thread; it runs on the GL thread at the next draw. */
    protected void runOnDraw(Runnable runnable) {
        synchronized (mRunOnDraw) {
            mRunOnDraw.addLast(runnable);
        }
    }

    public void runPendingOnDrawTasks() {
        synchronized (mRunOnDraw) {
            while (!mRunOnDraw.isEmpty()) {
                mRunOnDraw.removeFirst().run();
            }
        }
    }

    public int getIndex() {
        return mIndex;
    }

    public void setIndex(int index) {
        mIndex = index;
    }

    public boolean isAdded() {
        return mAdded;
    }

    public void setAdded(boolean added) {
        mAdded = added;
    }

    /** No filter here reads the camera layout; the plain filter ignores it. */
    public void setParams(FilterParams params) {
    }

    public void onCameraChanged(boolean isFront) {
    }

    public void onPause() {
    }

    public boolean needKeepEffect() {
        return mNeedKeepEffect;
    }

    public boolean needDrawOutputFrame() {
        return mNeedDrawOutputFrame;
    }

    public void enableNeedDrawOutputFrame(boolean need) {
        mNeedDrawOutputFrame = need;
    }

    public boolean isRenderInSpecificPts() {
        return mRenderSections != null;
    }

    public List<TimeSection> getRenderSections() {
        return mRenderSections;
    }

    public void setRenderSections(List<TimeSection> sections) {
        mRenderSections = sections;
    }
}

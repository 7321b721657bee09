package com.dravilix.encoder.filter;

import android.annotation.SuppressLint;
import android.opengl.GLES20;
import android.util.Log;

import com.dravilix.encoder.filter.utils.FilterLog;
import com.dravilix.encoder.filter.utils.OpenGlUtils;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Chains filters through one offscreen framebuffer per merged filter. Each filter draws into its
 * own texture, and the next filter reads that texture.
 */
public class YfFilterContainer extends BaseFilter{
    private static final String TAG = "Yf_EffectFilterGroup";
    protected List<BaseFilter> mFilters = new ArrayList<BaseFilter>();
    protected List<BaseFilter> mMergedFilters;
    protected int[] mPixelBuffers = null;
    private int[] mFrameBuffers;
    private int[] mFrameBufferTextures;
    private IntBuffer tempBuffer;
    private FaceUnityFilter faceUnityFilter;
    private BaseFilter mOutputFrameFilter;
    private int mLastPreviewResult = OpenGlUtils.NO_TEXTURE;

    /**
     * A non-null list is kept as mFilters itself, so the caller's later edits change the chain at
     * the next merge. mOutputFrameFilter draws the output frame and is appended only when no
     * other filter does.
     */
    public YfFilterContainer(List<BaseFilter>filters){
        if(filters != null){
            mFilters = filters;
        }

        mOutputFrameFilter = new BaseFilter();
        mOutputFrameFilter.enableNeedDrawOutputFrame(true);
        mOutputFrameFilter.setIndex(-154654);
        if(mFilters == null){
            mFilters = new ArrayList<BaseFilter>();
        }else{
            updateMergedFilters();
        }
    }

    public YfFilterContainer(){
        this(null);
    }

    public void addFilter(BaseFilter aFilter){
        if(aFilter != null){
            if(aFilter instanceof FaceUnityFilter){
                faceUnityFilter = (FaceUnityFilter) aFilter;
            }
            if(mFilters != null && !mFilters.contains(aFilter)){
                // Inserted at the front, so the newest filter comes first within its group. A
                // duplicate is not added again, but init and the merge still run.
                mFilters.add(0,aFilter);
            }

            aFilter.init();
            updateMergedFilters();
            // Once sized, the chain gets its framebuffers again for the longer merged list, and
            // the new filter the sizes the others have.
            if(mFrameBuffers != null){
                aFilter.onDisplaySizeChanged(mOutputWidth,mOutputHeight);
                onInputSizeChanged(mInputWidth,mInputHeight);
            }
        }
    }


    public boolean removeFilter(int index){
        boolean removedFaceUnity = false;
        // The break is required, because removing from mFilters inside a for-each would throw
        // ConcurrentModificationException on the next step. Only the first filter with that index
        // is removed. The result is true only when the removed filter is a FaceUnityFilter, and
        // false when nothing matches.
        for(BaseFilter filter:mFilters){
            if(filter.getIndex() == index){
                mFilters.remove(filter);
                filter.destroy();
                removedFaceUnity = filter instanceof FaceUnityFilter;
                break;
            }
        }
        updateMergedFilters();
        return removedFaceUnity;
    }

    @Override
    public void onInit() {
        super.onInit();
        for(BaseFilter filter : mMergedFilters){
            filter.init();
        }
    }

    @Override
    public void onDestroy() {
        destroyFramebuffers();
        for(BaseFilter filter : mMergedFilters){
            filter.destroy();
        }
        super.onDestroy();
    }

    private void destroyFramebuffers(){
        if(mFrameBufferTextures != null){
            GLES20.glDeleteTextures(mFrameBufferTextures.length,mFrameBufferTextures,0);
            mFrameBufferTextures = null;
        }

        if(mFrameBuffers != null){
            GLES20.glDeleteFramebuffers(mFrameBuffers.length,mFrameBuffers,0);
            mFrameBuffers = null;
        }

    }

    @Override
    public void onDisplaySizeChanged(int width, int height) {
        super.onDisplaySizeChanged(width,height);

        int size = mMergedFilters.size();
        for(int i = 0; i < size; i ++){
            mMergedFilters.get(i).onDisplaySizeChanged(width,height);
        }
    }

    @Override
    public void onInputSizeChanged(int w, int h) {
        super.onInputSizeChanged(w,h);

        if(mFrameBuffers != null){
            destroyFramebuffers();
        }

        int size = mMergedFilters.size();
        for(int i = 0; i < size; i ++){
            mMergedFilters.get(i).onInputSizeChanged(w,h);
        }

        Log.d(TAG, "onInputSizeChanged: ------------------------- " + size);

        mInputWidth = w;
        mInputHeight = h;

        // Builds one w×h RGBA texture per merged filter, linear and clamped, attached as color 0
        // of its framebuffer. The arrays are sized by the merged list at this moment (addFilter
        // sizes them again), and onDrawFrame indexes them by the same positions.
        if(mMergedFilters != null && mMergedFilters.size() > 0){
            int count = mMergedFilters.size();
            mFrameBuffers = new int[count];
            mFrameBufferTextures = new int[count];
            mPixelBuffers = new int[2];

            for(int i = 0 ; i < count;i++){
                GLES20.glGenFramebuffers(1,mFrameBuffers,i);
                GLES20.glGenTextures(1,mFrameBufferTextures,i);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,mFrameBufferTextures[i]);
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D,0,GLES20.GL_RGBA,w,h,0,GLES20.GL_RGBA,GLES20.GL_UNSIGNED_BYTE,null);
                GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MAG_FILTER,GLES20.GL_LINEAR);
                GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MIN_FILTER,GLES20.GL_LINEAR);
                GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_WRAP_S,GLES20.GL_CLAMP_TO_EDGE);
                GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_WRAP_T,GLES20.GL_CLAMP_TO_EDGE);

                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER,mFrameBuffers[i]);
                GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER,GLES20.GL_COLOR_ATTACHMENT0,GLES20.GL_TEXTURE_2D,mFrameBufferTextures[i],0);

                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,0);
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER,0);
            }
        }


    }

    @Override
    @SuppressLint("WrongCall")
    public int onDrawFrame(int textureId, FloatBuffer cubeBuffer,FloatBuffer textureBuffer) {
        runPendingOnDrawTasks();
        int previousTexture = textureId;
        // Returns NO_TEXTURE before the first onInputSizeChanged has built framebuffers, or after
        // they were destroyed.
        if(!isInitialized() || mFrameBuffers == null || mFrameBufferTextures == null){
            FilterLog.e(TAG,"isInitialized:" + isInitialized() + ",mFrameBuffers:" + mFrameBuffers + ",mFrameBufferTextures:" + mFrameBufferTextures);
            return OpenGlUtils.NO_TEXTURE;
        }

        mLastPreviewResult = textureId;
        if(mMergedFilters != null){
            int size = mMergedFilters.size();
            for(int i = 0 ; i < size; i ++){
                BaseFilter filter = mMergedFilters.get(i);
                // A FaceUnityFilter gets no viewport or framebuffer bind here.
                if(!(filter instanceof FaceUnityFilter)){
                    GLES20.glViewport(0,0,mInputWidth,mInputHeight);
                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER,mFrameBuffers[i]);
                    GLES20.glClearColor(0, 0, 0, 0);
                }

                // The container's own vertex and texture buffers are passed, not the arguments, so
                // onDrawFrame(int) with nulls still works.
                previousTexture = filter.onDrawFrame(previousTexture,mGLCubeBuffer,mGLTextureBuffer);

                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER,0);
                // A FaceUnityFilter hands back the texture it drew; the others drew into the
                // framebuffer.
                if(!(filter instanceof FaceUnityFilter)){
                    previousTexture = mFrameBufferTextures[i];
                }
                // The preview shows the chain up to its output-frame filters.
                if(filter.needKeepEffect() || !filter.needDrawOutputFrame()){
                    mLastPreviewResult = previousTexture;
                }
            }
        }

        return previousTexture;
    }

    @Override
    public int onDrawFrame(int textureId) {
        return onDrawFrame(textureId,null,null);
    }

    public List<BaseFilter> getFilters(){
        return mMergedFilters;
    }

    /** The filters added to the chain, without the container's own output filter. */
    public List<BaseFilter> getDrawFilters(){
        return mFilters;
    }

    public int getDrawFilterCount(){
        return mFilters.size();
    }

    /** The texture the last frame had before its output-frame filters: what the screen shows. */
    public int getLastPreviewResult(){
        return mLastPreviewResult;
    }


    /**
     * Merge order is plain filters, then keep-effect filters, then output-frame filters.
     * needKeepEffect wins over needDrawOutputFrame. Example: [A(output), B, C(keep)] becomes [B,
     * C, A]. Without A it becomes [B, C, mOutputFrameFilter].
     */
    private void updateMergedFilters(){
        if(mFilters == null){
            return;
        }

        if(mMergedFilters == null){
            mMergedFilters = new ArrayList<BaseFilter>();
        }else{
            mMergedFilters.clear();
        }

            List<BaseFilter> filters = new ArrayList<BaseFilter>();
            List<BaseFilter> outputFrameFilters = new ArrayList<BaseFilter>();
            List<BaseFilter> keepEffectFilters = new ArrayList<BaseFilter>();

            for(BaseFilter aFilter:mFilters){
                if(aFilter.needKeepEffect()){
                    keepEffectFilters.add(aFilter);
                }else{
                    if(aFilter.needDrawOutputFrame()){
                        outputFrameFilters.add(aFilter);
                    }else{
                        filters.add(aFilter);
                    }
                }
            }


            mMergedFilters.addAll(filters);
            mMergedFilters.addAll(keepEffectFilters);
            mMergedFilters.addAll(outputFrameFilters);

            if(!outputFrameFilters.isEmpty()){
                if(mMergedFilters.contains(mOutputFrameFilter)){
                    mMergedFilters.remove(mOutputFrameFilter);
                }
            }else{
                // mOutputFrameFilter is initialized only once, however many merges run.
                if(!mOutputFrameFilter.isInitialized()){
                    mOutputFrameFilter.init();
                }
                mMergedFilters.add(mOutputFrameFilter);
            }
    }

}

/*
 * Runs camera frames through the faceunity native library as one filter in a chain. Callers store
 * a frame and its size, choose an effect bundle, a gesture bundle and beauty settings, and each
 * draw call then passes the texture through faceunity(). That method compares the requested bundle
 * names with the ones already created, destroys and reloads item handles as needed, pushes the
 * beauty parameters and renders. The setters only store values, so a change shows on the next
 * drawn frame. onPause, onCameraChanged and onDestroy report device loss to the library, and the
 * first two zero handles so the next frame loads the items again.
 */
package com.dravilix.encoder.filter;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.faceunity.wrapper.faceunity;
import com.dravilix.encoder.filter.auth.FuAuthKeys;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.FloatBuffer;

public class FaceUnityFilter extends BaseFilter{

    private static final String TAG = "Yf_FaceUnityFilter";
    private int mCameraWidth;
    private int mCameraHeight;

    /**
     * Called after each drawn frame that had a non-null image, with the same array that
     * setCurrentFrame or setCurrentFrameRGBA stored.
     */
    public interface OnPreviewFrameUsedCallback{
        void onPreviewFrameUsed(byte[] rgbaData);
    }

    //faceunity stats
    private int m_frame_id = 0;
    /**
     * Native item handles passed as one array to every render call: 0 is the effect, 1
     * beautification, 2 the gesture effect. A value of 0 means not created, and faceunity() loads
     * the item on that frame.
     */
    private int[] m_items = new int[3];

    public static final int BEAUTY_NATURE = 0;
    public static final int BEAUTY_DELTA = 1;
    public static final int BEAUTY_ELECTRIC = 2;
    public static final int BEAUTY_SLOWLIVED = 3;
    public static final int BEAUTY_TOKYO = 4;
    public static final int BEAUTY_WARM = 5;

    private String m_created_item_name = null;
    private String m_cur_item_name = null;
    private boolean m_effect_isPath;

    private String m_created_gesture_item = null;
    private String m_cur_gesture_item = null;
    private boolean m_gesture_isPath;

    private int m_tracking = -1;

    private byte[] m_cur_image = null;
    /**
     * Indexes m_filters, so it must stay within 0..5, matching the BEAUTY_ constants.
     */
    private int m_cur_filter_id; // 0,1,2,3,4,5

    // 6 filter: nature,delta,electric,slowlived,tokyo,warm
    private static final String[] m_filters = {"nature","delta","electric","slowlived","tokyo","warm"};

    public OnPreviewFrameUsedCallback callback;
    private double m_faceunity_color_level = 1.0;
    private double m_faceunity_red_level = 0.0;
    private int m_faceunity_blur_level = 5;
    private double m_cheek_thinning = 0.0;
    private double m_eye_enlarging = 0.0;

    /**
     * Render flags passed to the library; setCurrentFrameRGBA sets bit 0x80 and nothing here
     * clears it.
     */
    private int flag;

    /**
     * Sum and count for the timing average that faceunity() logs every 100 frames.
     */
    private long totalTime = 0;
    private long count = 0;
    private boolean mEnableBeauty = false;
    private boolean mRefreshBeautyState = false;
    /**
     * This is static, so a pause in any instance makes the next frame of any instance destroy and
     * reload its effect and gesture items.
     */
    private static boolean mFuNotifyPause = false;
    private boolean useOldBlur = false;
    private Context mContext;

    private long startTime;

    /**
     * fuSetup runs once per instance. If reading the asset fails, the IOException is only logged
     * and setup is skipped.
     */
    public FaceUnityFilter(Context context){
        Log.e(TAG,"init FaceUnityFilter~!");
        mContext = context;
        try {
            InputStream v3Data = context.getAssets().open("v3.mp3");
            byte[] v3 = new byte[v3Data.available()];
            v3Data.read(v3);
            v3Data.close();
            faceunity.fuSetup(v3, null,FuAuthKeys.getKey());
        } catch (IOException e) {
            Log.e(TAG, "IOException: " +e);
        }
    }

    public void setOnPreviewFrameUsedCallback(OnPreviewFrameUsedCallback callback){
        this.callback = callback;
    }

    @Override
    public void onInit() {

    }

    /**
     * Stores the frame for the next draw call and ORs 0x80 into flag; the bit then stays set for
     * later frames, even ones given through setCurrentFrame.
     */
    public void setCurrentFrameRGBA(byte[]image, int width,int height){
        this.m_cur_image = image;
        flag |= 0x80;
        mCameraWidth = width;
        mCameraHeight = height;
    }

    public void setCurrentFrame(byte[]image,int width,int height){
        this.m_cur_image = image;
        mCameraWidth = width;
        mCameraHeight = height;
    }

    /**
     * Returns the array from the last setCurrentFrame call, not a copy.
     */
    public byte[] getConsumedFrame(){
        return m_cur_image;
    }

    /**
     * The cube and texture buffers are ignored; only the texture and the stored frame reach
     * faceunity().
     */
    @Override
    public int onDrawFrame(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        return faceunity(textureId,m_cur_image,mCameraWidth,mCameraHeight);
    }

    @Override
    public int onDrawToTexture(int textureId) {
        return faceunity(textureId,m_cur_image,mCameraWidth,mCameraHeight);
    }

    /**
     * Frees native GL state and raises the shared pause flag. The next faceunity() call then
     * destroys and reloads the effect and gesture items, and loads beautification again.
     */
    @Override
    public void onPause(){
        super.onPause();
        faceunity.fuOnDeviceLost();
        // Only the beauty handle is zeroed; the effect and gesture items are dropped by the pause
        // flag on the next frame.
        m_items[1] = 0;
        mFuNotifyPause = true;
        // The frame counter restarts, so the next rendered frame is passed to the library as frame
        // 0.
        m_frame_id = 0;
    }

    @Override
    public void onCameraChanged(boolean isFront){
        super.onCameraChanged(isFront);
        faceunity.fuOnDeviceLost();
        faceunity.fuOnCameraChange();
        // Zeroing these handles after fuOnDeviceLost makes the next frame recreate the effect,
        // beautification and gesture items.
        m_items[0] = 0;
        m_items[1] = 0;
        m_items[2] = 0;
    }

    /**
     * A null name clears the effect; the old item is destroyed on the next frame, not here.
     */
    public void setEffect(String effect,boolean isPath){
        Log.d(TAG,"set face u effect:" + effect + ","+ isPath);
        m_cur_item_name = effect;
        m_effect_isPath = isPath;
    }

    public void setGestureEffect(String effect,boolean isPath){
        Log.d(TAG,"set face u gesture effect:" + effect + "," +isPath);
        m_gesture_isPath = isPath;
        m_cur_gesture_item = effect;
    }



    /**
     * Returns the texture to draw next in the chain, or texId unchanged when nothing is enabled or
     * no image is available for effect rendering.
     */
    private int faceunity(int texId,byte[]image,int width,int height){
        // Runs once per enable toggle. Disabling frees the beauty item here; enabling needs
        // nothing, because a zero handle is loaded further down.
        if(mRefreshBeautyState){
            mRefreshBeautyState = false;
            if(m_items[1] != 0 && !mEnableBeauty){
                Log.e(TAG,"refresh beauty state:" + mRefreshBeautyState);
                faceunity.fuDestroyItem(m_items[1]);
                m_items[1] = 0;
            }
        }

        // No effect, no gesture and beauty off: the frame is passed through with no native call.
        if(m_cur_item_name == null && m_cur_gesture_item == null && !mEnableBeauty){
            return texId;
        }


        // The effect item is kept when no effect was asked for or created, when the name is
        // unchanged, or when no handle exists yet; a pause forces the else branch. Example:
        // created "a", current "b", handle nonzero → destroy, record "b", and the block below
        // loads "b".
        if(((m_cur_item_name == null && m_created_item_name == null) ||(m_created_item_name != null && (m_created_item_name.equals(m_cur_item_name) || m_items[0] == 0))) && !mFuNotifyPause){

        }else{
            faceunity.fuDestroyItem(m_items[0]);
            Log.e(TAG,"fuDestroy  common effect:" + m_cur_item_name);
            m_items[0] = 0;
            m_created_item_name = m_cur_item_name;
        }

        if(((m_created_gesture_item == null && m_cur_gesture_item == null) ||(m_created_gesture_item != null && (m_created_gesture_item.equals(m_cur_gesture_item) || m_items[2] == 0))) && !mFuNotifyPause){

        }else{
            faceunity.fuDestroyItem(m_items[2]);
            Log.e(TAG,"fuDestroy gesture effect:" + m_cur_gesture_item);
            m_items[2] = 0;
            m_created_gesture_item = m_cur_gesture_item;
            // The pause flag is cleared only here, after both blocks have read it, so one pause
            // makes both items reload.
            mFuNotifyPause = false;
        }


        // An empty or null name loads nothing and the handle stays 0.
        if(m_items[0] == 0 && !TextUtils.isEmpty(m_cur_item_name)){
            startTime = SystemClock.elapsedRealtime();
            try {
                Log.e(TAG,"load common effect:" + m_cur_item_name);
                // A path that does not exist is only logged and the handle stays 0, so the load is
                // tried again on the next frame.
                if(m_effect_isPath){
                    File file = new File(m_cur_item_name);
                    if(file.exists()){
                        FileInputStream is = new FileInputStream(file);
                        byte[]data = new byte[is.available()];
                        int result = is.read(data);
                        Log.d(TAG,"result:" + result + "," + data.length);
                        is.close();
                        m_items[0] = faceunity.fuCreateItemFromPackage(data);
                    }else{
                        Log.d(TAG,"effect file not exists");
                    }
                }else{
                    InputStream data = mContext.getAssets().open(m_cur_item_name);
                    byte[] bundle = new byte[data.available()];
                    data.read(bundle);
                    data.close();
                    m_items[0] = faceunity.fuCreateItemFromPackage(bundle);
                }
            } catch (IOException e) {
                Log.e(TAG, "IOException: " +e);
            }
        }

        // The tracking state is cached so the log line is written once per change and only when
        // tracking drops to 0.
        int isTracking = faceunity.fuIsTracking();

        if(isTracking != m_tracking){
            m_tracking = isTracking;
            if(m_tracking == 0){
                Log.e(TAG,"未检测到人脸");
            }
        }

        // Beauty reloads from the fixed asset whenever its handle is 0, for example after onPause
        // or onCameraChanged.
        if(m_items[1] == 0 && mEnableBeauty){
            try {
                Log.e(TAG,"load beautification");
                InputStream beauty = mContext.getAssets().open("face_beautification.mp3");
                byte[] beautyContents = new byte[beauty.available()];
                beauty.read(beautyContents);
                beauty.close();
                m_items[1] = faceunity.fuCreateItemFromPackage(beautyContents);
            }catch (IOException e){
                Log.e(TAG, "IOException: " +e);
            }
        }

        if(m_items[2] == 0 && !TextUtils.isEmpty(m_cur_gesture_item)){
            try {
                Log.e(TAG,"load gesture effect:" + m_cur_gesture_item);
                if(m_gesture_isPath){
                    File file = new File(m_cur_gesture_item);
                    if(file.exists()){
                        FileInputStream is = new FileInputStream(file);
                        byte[]data = new byte[is.available()];
                        is.read(data);
                        is.close();
                        m_items[2] = faceunity.fuCreateItemFromPackage(data);
                    }
                }else{
                    if(m_cur_gesture_item != null){
                        InputStream data = mContext.getAssets().open(m_cur_gesture_item);
                        byte[] bundle = new byte[data.available()];
                        data.read(bundle);
                        data.close();
                        m_items[2] = faceunity.fuCreateItemFromPackage(bundle);
                    }
                }
            }catch (IOException e){
                Log.e(TAG, "IOException: " +e);
            }
        }

        faceunity.fuItemSetParam(m_items[0],"isAndroid",1.0);

        startTime = SystemClock.elapsedRealtime();
        // All beauty parameters are sent again on every frame, so the setters need no native call
        // of their own.
        if(mEnableBeauty){
            // Example: setBeautyType(2) selects "electric".
            faceunity.fuItemSetParam(m_items[1],"filter_name",m_filters[m_cur_filter_id]);
            faceunity.fuItemSetParam(m_items[1],"blur_level",m_faceunity_blur_level);
            faceunity.fuItemSetParam(m_items[1],"use_old_blur",useOldBlur ? 1.0 : 0.0);
            faceunity.fuItemSetParam(m_items[1],"color_level",m_faceunity_color_level);
            faceunity.fuItemSetParam(m_items[1],"red_level",m_faceunity_red_level);
            faceunity.fuItemSetParam(m_items[1],"cheek_thinning",m_cheek_thinning);
            faceunity.fuItemSetParam(m_items[1],"eye_enlarging",m_eye_enlarging);
        }

        int tex = texId;
        // With beauty but no effect, only the texture is processed. Otherwise the stored bytes and
        // the texture go in together, and a null image leaves tex as texId.
        if(m_cur_item_name == null && mEnableBeauty){
            tex = faceunity.fuBeautifyImage(tex, flag, width, height,
                    m_frame_id++, m_items);
        }else{
            if(image != null){
                tex = faceunity.fuDualInputToTexture(image, tex, flag, width, height,
                        m_frame_id++,m_items);
            }
        }

        if(callback != null && image != null){
            callback.onPreviewFrameUsed(image);
        }

        // startTime was reset before the parameter calls, so the average covers setting
        // parameters, rendering and the callback, not loading. Example: 850 ms over 100 frames
        // logs 8ms.
        totalTime += SystemClock.elapsedRealtime() - startTime;
        count ++;

        if(count == 100){
            Log.d(TAG,"face unity spent:" + (totalTime / count) + "ms，texWidth:" + width + "," + height);
            count = 0;
            totalTime = 0;
        }

        return tex;
    }

    /**
     * Only a real change raises the refresh flag, so repeated calls with the same value do
     * nothing.
     */
    public void enableBeautyEffect(boolean enable){
        Log.d(TAG,"enableBeautyEffect：" + enable + ",current state:" + mEnableBeauty);
        if(enable != mEnableBeauty){
            mEnableBeauty = enable;
            mRefreshBeautyState = true;
        }
    }

    public void setBeautyColorLevel(double level){
        Log.d(TAG,"setBeautyColorLevel：" + level);
        m_faceunity_color_level = level;
    }

    public void setBeautyRedLevel(double level){
        Log.d(TAG,"setBeautyRedLevel：" + level);
        m_faceunity_red_level = level;
    }

    public void setBeautyBlurLevel(int level){
        Log.d(TAG,"setBeautyBlurLevel：" + level);
        m_faceunity_blur_level = level;
        useOldBlur = false;
    }

    /**
     * Same level as setBeautyBlurLevel, but sends use_old_blur as 1.0 instead of 0.0.
     */
    public void setBeautyBlurLevel2(int level){
        Log.d(TAG,"setBeautyBlurLevel2：" + level);
        m_faceunity_blur_level = level;
        useOldBlur = true;
    }

    public void setBeautyCheekThinningLevel(double level){
        Log.d(TAG,"setBeautyCheekThinningLevel：" + level);
        m_cheek_thinning = level;
    }

    public void setBeautyEyeEnlargingLevel(double level){
        Log.d(TAG,"setBeautyEyeEnlargingLevel：" + level);
        m_eye_enlarging = level;
    }

    public void setBeautyType(int type){
        Log.d(TAG,"setBeautyType：" + type);
        m_cur_filter_id = type;
    }

    /**
     * Reports device loss to the library but does not destroy the items.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        faceunity.fuOnDeviceLost();
    }

}

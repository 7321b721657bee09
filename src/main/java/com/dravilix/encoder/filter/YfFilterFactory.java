/*
 * Builds the filters offered to the app once the SDK authorizes it. Constructing a Factory checks
 * app ID authorization and throws if it fails. Some create methods also check a per-filter config
 * index and return null when that check fails, while the others always return a new instance.
 */
package com.dravilix.encoder.filter;

import android.content.Context;

import com.dravilix.auth.YfSDKAuth;
import com.dravilix.encoder.filter.utils.FilterLog;

public interface YfFilterFactory {
    String TAG = "YfFilterFactory";

    class Factory{
        private static final int SOUL_INDEX = 1;
        private static final int SHAKE_INDEX = 2;
        private static final int MULTI_INDEX = 3;
        private static final int TARTAN_INDEX = 4;
        private static final int BLACK_INDEX = 5;
        private static final int MIRROR_INDEX = 6;

        /**
         * Throws IllegalAccessException when app ID authorization fails, so holding a Factory
         * means that check passed.
         */
        public Factory(Context context) throws IllegalAccessException{
            if(!YfSDKAuth.getInstance().appIDAuthSuccess(context)){
                throw new IllegalAccessException("SDK Auth Failed");
            }
        }

        /**
         * Passes one of the *_INDEX constants to the SDK auth singleton's per-filter config check.
         */
        private boolean configAuthSuccess(int ix){
            return YfSDKAuth.getInstance().configAuthSuccess(ix);
        }

        /**
         * Wave, whirlpool, GIF and watermark filters are created with no config check.
         */
        public YfWaveFilter createWaveFilter(){
            return new YfWaveFilter();
        }

       public YfWhirlpoolFilter createWhirlpoolFilter(){
            return new YfWhirlpoolFilter();
        }

        /**
         * Callers must handle null: a failed config check is only logged as a warning and returns
         * null.
         */
        public YfTartanFilter createTartanFilter(){
            if(!configAuthSuccess(TARTAN_INDEX)){
                FilterLog.w(TAG,"filter config auth failed!");
                return null;
            }

            return new YfTartanFilter();
        }

        /**
         * 灵魂出窍
         */
        public YfSoulDazzleFilter createSoulDazzleFilter(){
            if(!configAuthSuccess(SOUL_INDEX)){
                FilterLog.w(TAG,"filter config auth failed!");
                return null;
            }

            return new YfSoulDazzleFilter();
        }

        /**
         * 镜像
         */
        public YfMirrorFilter createMirrorFilter(){
            if(!configAuthSuccess(MIRROR_INDEX)){
                FilterLog.w(TAG,"filter config auth failed!");
                return null;
            }

            return new YfMirrorFilter();
        }

        /**
         * 黑魔法
         */
        public YfBlackMagicFilter createEdgeFilter(){
            if(!configAuthSuccess(BLACK_INDEX)){
                FilterLog.w(TAG,"filter config auth failed!");
                return null;
            }

            return new YfBlackMagicFilter();
        }

        /**
         * 抖动
         */
        public YfShakeFilter createShakeFilter(){
            if(!configAuthSuccess(SHAKE_INDEX)){
                FilterLog.w(TAG,"filter config auth failed!");
                return null;
            }

            return new YfShakeFilter();
        }

        /**
         * 多窗口
         */
        public YfMultiWindowFilter createMultiWindowFilter(){
            if(!configAuthSuccess(MULTI_INDEX)){
                FilterLog.w(TAG,"filter config auth failed!");
                return null;
            }

            return new YfMultiWindowFilter();
        }

        public YfGifFilter createGifFilter(){
            return new YfGifFilter();
        }

        public YfWaterMarkFilter createWaterMarkFilter(){
            return new YfWaterMarkFilter();
        }
    }

}

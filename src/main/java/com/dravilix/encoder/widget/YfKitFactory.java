package com.dravilix.encoder.widget;

import android.content.Context;

import com.dravilix.auth.YfSDKAuth;
import com.dravilix.encoder.utils.Constants;

public interface YfKitFactory {

    /**
     * A Factory exists only if the app-ID check passes. Otherwise the constructor throws
     * IllegalAccessException.
     */
    class Factory {
        public Factory(Context context) throws IllegalAccessException {
            if (!YfSDKAuth.getInstance().appIDAuthSuccess(context)) {
                throw new IllegalAccessException("SDK Auth Failed");
            }
        }

        /**
         * A muxer writing to url (a file path or an rtmp:// URL) with the audio bitrate and sample
         * rate of Constants. The muxer finds H.264 or HEVC from the codec config it is sent, so
         * hevc, audioBitWidth and audioChannel take no part.
         */
        public YfMuxerProxy buildMuxManager(Context context, boolean hevc, int width, int height,
                                            int videoBitrate, int frameRate, int iFrameInterval,
                                            int audioChannelCount, int audioBitWidth,
                                            boolean correctAudioPts, String url, boolean hwEncoder,
                                            int audioChannel, YfMuxerProxy.OnMuxerCallback callback) {
            return new YfMuxerProxy(context, false, width, height, frameRate, iFrameInterval,
                    videoBitrate, Constants.AUDIO_BIT_RATE, Constants.AUDIO_SAMPLE_RATE,
                    correctAudioPts, url, hwEncoder, audioChannelCount, callback);
        }
    }
}

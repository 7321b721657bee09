package com.dravilix.encoder.utils;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.os.Build;

/**
 * What the device can do: its API level, whether only software encoding is possible, whether GL
 * filters and the platform audio effects are there, and the SDK's version strings.
 */
public class DeviceCapabilities {
    public static final int sdkVersion = SystemInfo.sdkInt;

    private static final String VERSION = "1.0";

    /**
     * GL filters need surface input to the encoder (API 18).
     */
    public static boolean filterSupported = sdkVersion >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    public static boolean filterEnabled = filterSupported;

    public static String getVersion() {
        return VERSION;
    }

    public static String getSdkVersion() {
        return VERSION + "." + sdkVersion;
    }

    /**
     * True when the device has no hardware H.264 encoder to use.
     */
    public static boolean isSoftwareOnly() {
        if (sdkVersion < Build.VERSION_CODES.JELLY_BEAN) {
            return true;
        }
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (!info.isEncoder()) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase(Constants.FRAME_MIME_TYPE_AVC)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The audio effect classes exist from API 16.
     */
    public static boolean isAudioEffectSupported() {
        return sdkVersion >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static boolean isAecAvailable() {
        return AcousticEchoCanceler.isAvailable();
    }

    public static boolean isAgcAvailable() {
        return AutomaticGainControl.isAvailable();
    }
}

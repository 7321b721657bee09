/*
 * Shared compile-time settings for capture and encoding: source formats, AVC profile and level,
 * video MIME types, per-network bit rates, frame rates and frame sizes, audio source and AAC
 * parameters, and integer codes for recording mode, encoder type, smoother events and stream type.
 */
package com.dravilix.encoder.utils;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;

public class Constants {

	/** OUTPUT FORMAT **/
    public final static int AUDIO_ORIG_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    public final static int FRAME_ORIG_FORMAT = ImageFormat.NV21;

	/** NET **/
	public final static int NET_REPORT_INTERNAL = 1;
	
	/** Codec Profile **/
	public final static int FRAME_LEVEL = MediaCodecInfo.CodecProfileLevel.AVCLevel4;
	public final static int FRAME_PROFILE = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
	
	public final static String FRAME_MIME_TYPE_AVC = MediaFormat.MIMETYPE_VIDEO_AVC; // H.264 Advanced Video
	public final static String FRAME_MIME_TYPE_HEVC = MediaFormat.MIMETYPE_VIDEO_HEVC; // H.265 Advanced Video

    public final static String CAMERA_FOCUS_MODE = Camera.Parameters.FOCUS_MODE_AUTO;

    /** bit rate for content */
    public final static int FRAME_BIT_RATE_LIVE = 819; // kbps
    /**
     * The FRAME_BIT_RATE values are in kbps, while AUDIO_BIT_RATE is already in bps;
     * ColorFormatUtil multiplies Params' frame bit rate by 1000, so a value of 327 becomes 327000
     * bps there.
     */
    public final static int FRAME_BIT_RATE_LIVE_4G = 327;
    public final static int FRAME_BIT_RATE_LIVE_3G = 245;
    public final static int FRAME_BIT_RATE_LIVE_2G = 122;
    public final static int FRAME_BIT_RATE_VOD = 819; // kbps


    public final static int AUDIO_BIT_RATE = 64000; // bps
    
    /** frame rate for content */
	public final static int FRAME_RATE_LIVE = 24;
    public final static int FRAME_RATE_LIVE_4G = 12;
    public final static int FRAME_RATE_LIVE_3G = 10;
    public final static int FRAME_RATE_LIVE_2G = 10;
    public final static int FRAME_RATE_VOD = 24;
    
    /** frame size for content */
    public final static int FRAME_WIDTH_v18 = 640;
    public final static int FRAME_HEIGHT_v18 = 360;

    public final static int FRAME_WIDTH_LIVE_4G = 640;
    public final static int FRAME_HEIGHT_LIVE_4G = 480;
    public final static int FRAME_WIDTH_LIVE_3G = 640;
    public final static int FRAME_HEIGHT_LIVE_3G = 480;
    public final static int FRAME_WIDTH_LIVE_2G = 320;
    public final static int FRAME_HEIGHT_LIVE_2G = 240;
    /**
     * These alias the 4G size, 640x480; RecorderUtil.relayoutSurface scales the preview view by
     * FRAME_HEIGHT / FRAME_WIDTH, so changing either one changes the preview's shape.
     */
    public final static int FRAME_WIDTH = FRAME_WIDTH_LIVE_4G;
    public final static int FRAME_HEIGHT = FRAME_HEIGHT_LIVE_4G;
      
    /** I frame interval */
    public final static float FRAME_I_INTERVAL_LIVE = 1;
    /**
     * I-frame intervals are floats; ColorFormatUtil casts Params' interval to int for the
     * MediaFormat key, which truncates, so 1.5 would become 1.
     */
    public final static float FRAME_I_INTERVAL_VOD = 1;
    public final static int FRAME_SOURCE = MediaRecorder.VideoSource.CAMERA;

    /**
     * Long.MIN_VALUE is smaller than every other long, so it cannot collide with a real timestamp
     * value.
     */
    public  final static long NO_PTS_VALUE = Long.MIN_VALUE;


    /** recording mode (Params.setMode) */
    public final static int TYPE_VOD = 0;
    public final static int TYPE_LIVE = 1;
    
    
    /** audio source */
    public final static int AUDIO_SOURCE_DEFAULT = MediaRecorder.AudioSource.DEFAULT;
    public final static int AUDIO_SOURCE_VOICE_COMMUNICATION = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
    
    
    /** Audio **/
    public final static int AUDIO_PROFILE = MediaCodecInfo.CodecProfileLevel.AACObjectLC;
    public final static String AUDIO_MIME_TYPE = MediaFormat.MIMETYPE_AUDIO_AAC;
    public final static int AUDIO_SAMPLE_RATE = 48000;
    /**
     * Keep AUDIO_CHANNEL and AUDIO_CHANNEL_COUNT in step: the mono input mask matches a count of
     * 1.
     */
    public final static int AUDIO_CHANNEL = AudioFormat.CHANNEL_IN_MONO;
    public final static int AUDIO_CHANNEL_COUNT = 1;
    
    
    /** Encoder Type **/
    public static final int ENCODER_HW = 0;  // 硬编
    public static final int ENCODER_SF = 1;  // 软编
   
    
    /** constants params for undulate smoother **/
    public static final int EVENT_NONE = -100;
    public static final int EVENT_RETURN_LAST_SMOOTHING_BITRATE = 100;
    public static final int EVENT_INCREASE_BITRATE = 101;
    public static final int EVENT_DECREASE_BITRATE = 102;
    
    public static final int EVENT_DROP_FRAME = 103;
    public static final int EVENT_BUFFER_INCREASING = 104;
    
    
    /** default buffer  second */
    public static final int DEFAULT_BUFFER_SEC = 1;
    public static final int DEFAULT_SF_ENCODER_QUALITY_LIVE = 3;
    public static final int DEFAULT_SF_ENCODER_QUALITY_VOD = 2;

    public static final String URI_LIMITED = "partner-site.example";
    public static final boolean URI_CHECK_ON = true;

    /** SDK_CHANNEL **/
    public static final String SDK_CHANNEL = "encoder-sdk.example";

    public static final int STREAM_TYPE_NORMAL  = 0;
    public static final int STREAM_TYPE_VIDEO_ONLY     = 1;
    public static final int STREAM_TYPE_AUDIO_ONLY     = 2;
}

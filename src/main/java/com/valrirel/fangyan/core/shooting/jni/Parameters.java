package com.valrirel.fangyan.core.shooting.jni;

import android.content.Context;

import com.dravilix.encoder.device.MuxerController;
import com.dravilix.encoder.entity.Params;
import com.dravilix.encoder.utils.Constants;
import com.dravilix.encoder.utils.RecorderUtil;

/**
 * What NativeMuxer.setParameters_ hands the native muxer: the output (an rtmp:// URL or a file
 * path), video size, frame rate and bitrate (kbps), audio sample rate, channel count and bitrate
 * (bps), and the buffer in milliseconds past which the muxer reports an overflow.
 */
public class Parameters {
    public String url;
    public int width, height, frameRate, videoBitRate;
    public int audioSampleRate, audioChannels, audioBitRate;
    public int bufferMs;

    public static Parameters create(Params params, Context context) {
        Parameters p = new Parameters();
        p.url = params.isLive() ? params.getLiveUrl() : RecorderUtil.getRecordFile(params.getVodSaveName());
        p.width = params.getFrameWidth();
        p.height = params.getFrameHeight();
        p.frameRate = params.getFrameRate();
        p.videoBitRate = params.getFrameBitRate();
        p.audioSampleRate = params.getAudioSampleRate();
        p.audioChannels = params.getAudioChannelCount();
        p.audioBitRate = params.getAudioBitRate();
        p.bufferMs = params.getBufferSecs() * 1000;
        return p;
    }

    public static Parameters create(MuxerController.MuxOptions options, Context context) {
        Parameters p = new Parameters();
        p.url = options.streamUrl;
        p.width = options.width;
        p.height = options.height;
        p.frameRate = options.frameRate;
        p.videoBitRate = options.videoBitRate;
        p.audioSampleRate = options.sampleRate;
        p.audioChannels = options.channelCount;
        p.audioBitRate = options.audioBitRate;
        p.bufferMs = Constants.DEFAULT_BUFFER_SEC * 1000;
        return p;
    }
}

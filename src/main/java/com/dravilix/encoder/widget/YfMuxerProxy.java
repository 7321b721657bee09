package com.dravilix.encoder.widget;

import android.content.Context;

import com.dravilix.encoder.device.MuxerController;
import com.dravilix.net.K2Pagent;

/**
 * Collects muxer options at construction. They are applied only when startMuxer passes them to
 * MuxerController.startWithOptions.
 */
public class YfMuxerProxy {
	private final MuxerController mMuxer;
	private final MuxerController.MuxOptions mParams;
	
	public interface OnMuxerCallback{
		void onMuxStart(String url);
		void onMuxFinished(String url, int statusCode);
		void onMuxSpeed(int speed);
		void onMuxSuccess();
		void onBufferOverflow();
		void onBufferMsCallback(int bufferMs);
		void onBufferHandleCallback(int bitrate, int bufferLevel, int reason);
		void needRestartEncoder(int bitrate, int frameRate, int extra);
		void needReduceFPS(int maxFps);
		void onMuxError(int code, String msg);
		void onInfo(int what, int arg1, int arg2, Object extra);
		K2Pagent.RunInfo getRunInfo();
	}
	
	/**
	 * Package-private. It only records options; nothing connects or starts until startMuxer.
	 */
	YfMuxerProxy(final Context context, boolean multi_streams_enable, 
			int video_width, int video_height, int framerate,
            int I_frame_interval, int video_bitrate, int audio_bitrate,
            int audio_sample_rate, boolean need_correct_audio_pts,
            String push_url,boolean enable_hw_encoder, 
            int audio_channel, final OnMuxerCallback callback) {
		mMuxer = new MuxerController(callback, context);
		// MuxOptions is an inner class, so it must be created from this controller instance.
		mParams = mMuxer.new MuxOptions();
		// multi_streams_enable maps to udpEnabled, and need_correct_audio_pts maps to enabled.
		mParams.udpEnabled = multi_streams_enable;
		mParams.audioBitRate = audio_bitrate;
		mParams.frameRate = framerate;
		mParams.height = video_height;
		mParams.width = video_width;
		mParams.gopSize = I_frame_interval;
		mParams.videoBitRate = video_bitrate;
		mParams.enabled = need_correct_audio_pts;
		mParams.streamUrl = push_url;
		mParams.sampleRate = audio_sample_rate;
		mParams.hardwareEncode = enable_hw_encoder;
		mParams.channelCount = audio_channel;
	}
	
   public boolean sendVideoData(int flags,int size,long pts,long dts,byte[] buffer) {
       // The controller takes the buffer before the timestamps, the reverse of this method's
       // parameter order.
       return mMuxer.sendFrameData(flags,size,buffer,pts,dts);
   }
   
   public boolean sendAudioData(int flags,int size,long pts,long dts,byte[] buffer,int streamIndex) {
       return mMuxer.sendAudioData(flags,size,buffer,pts,dts,streamIndex);
   }

	public boolean startMuxer() {
		return mMuxer.startWithOptions(mParams);
	}
	
	public void stopMuxer() {
		mMuxer.stop();
	}
}

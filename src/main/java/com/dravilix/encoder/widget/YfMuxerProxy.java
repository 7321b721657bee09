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
		void onMuxFinished(String stream, int sid);
		void onMuxSpeed(int mSpeed);
		void onMuxSuccess();
		void onBufferOverflow();
		void onBufferMsCallback(int Msburst);
		void onBufferHandleCallback(int Msburst, int sbuffer, int ebuffer);
		void needRestartEncoder(int size, int posi_size, int nega_size);
		void needReduceFPS(int size);
		void onMuxError(int code, String msg);
		void onInfo(int stream_id, int what, int arg1, Object msg);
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
	
   public boolean sendVideoData(int streamid,int pts_type,long pts2,long dts2,byte[] buffer) {
       // The controller takes the buffer before the timestamps, the reverse of this method's
       // parameter order.
       return mMuxer.sendFrameData(streamid,pts_type,buffer,pts2,dts2);
   }
   
   public boolean sendAudioData(int streamid,int sdi,long pts2,long dts2,byte[] buffer,int len) {
       return mMuxer.sendAudioData(streamid,sdi,buffer,pts2,dts2,len);
   }

	public boolean startMuxer() {
		return mMuxer.startWithOptions(mParams);
	}
	
	public void stopMuxer() {
		mMuxer.stop();
	}
}

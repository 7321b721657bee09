/*
 * Thin wrapper that builds a MuxerController from the caller's callback and context and fills one
 * MuxOptions object from the constructor arguments. Frame and audio data go straight to the
 * controller, and startMuxer and stopMuxer delegate to it, returning the controller's result where
 * there is one.
 */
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
	
	/**
	 * Handed unchanged to MuxerController; this class calls none of its methods itself.
	 */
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
	
	YfMuxerProxy(final Context context, boolean udpEnabled, 
			int width, int height, int frameRate,
            int gopSize, int videoBitRate, int audioBitRate,
            int sampleRate, boolean enabled,
            String streamUrl,boolean hardwareEncode, 
            int channelCount, final OnMuxerCallback callback) {
		mMuxer = new MuxerController(callback, context);
		// MuxOptions is an inner class, so this options object is bound to this controller
		// instance.
		mParams = mMuxer.new MuxOptions();
		mParams.udpEnabled = udpEnabled;
		mParams.audioBitRate = audioBitRate;
		mParams.frameRate = frameRate;
		mParams.height = height;
		mParams.width = width;
		mParams.gopSize = gopSize;
		mParams.videoBitRate = videoBitRate;
		mParams.enabled = enabled;
		mParams.streamUrl = streamUrl;
		mParams.sampleRate = sampleRate;
		mParams.hardwareEncode = hardwareEncode;
		mParams.channelCount = channelCount;
	}
	
   /**
    * Same arguments, reordered: the controller takes the buffer before the timestamps.
    */
   public boolean sendVideoData(int flags,int size,long pts,long dts,byte[] buffer) {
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

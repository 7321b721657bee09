/*
 * Video encoder built on BaseEncoder: it builds a video MediaFormat whose color format depends on
 * surface input, and configures the codec with a fallback to AVC when HEVC configuration fails.
 * When surface input is on, it creates the input Surface between configure and start. Each drained
 * packet goes to the VideoCallback with pts used as dts, and codec-config packets are also parsed
 * natively to log the real output size. getInputSurface returns null until beforeCodecStart has
 * run with surface input enabled.
 */
package com.dravilix.encoder.codec;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.valrirel.fangyan.core.shooting.jni.RecorderJni;
import com.dravilix.encoder.codec.callback.VideoCallback;
import com.dravilix.encoder.entity.EncodeConfig;
import com.dravilix.encoder.utils.ColorFormatUtil;

import java.nio.ByteBuffer;

public class VideoEncoder extends BaseEncoder
{
	private Surface inputSurface;
	private byte[] buffer;
	private boolean dropOutput;

	public VideoEncoder(EncodeConfig params, VideoCallback callback)
	{
		super(params);
		mEncoderCallback = callback;
	}

    @Override
	protected boolean isVideoTrack(){
    	return true;
	}

	@Override
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public void initCodec(){
		super.initCodec();
	}

	@Override
	public boolean configEncoder(){
       boolean state = super.configEncoder();
        // The fallback runs only when base configuration failed and HEVC was requested: the failed
        // codec is released, an AVC encoder is created, and the same mFormat is reused with only
        // its MIME replaced, so size, bitrate and color format stay as built. If any step throws,
        // state stays false.
        if(!state && mParams.isEnableHEVC()){
            // fall back to AVC
	        try
	        {
		        if (mEncoder != null) {
			        mEncoder.release();
		        }
		        mEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
		        mFormat.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
		        mEncoder.configure(mFormat,null,null,MediaCodec.CONFIGURE_FLAG_ENCODE);
		        state = true;
	        } catch (Exception e)
	        {
		        ThrowableExtension.printStackTrace(e);
	        }
        }
        return state;
    }

	@Override
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	protected void beforeCodecStart()
	{
		super.beforeCodecStart();
		if(mParams.isUseInputSurface())
		{
			// MediaCodec allows createInputSurface only after configure and before start, which is
			// why it is done in beforeCodecStart.
			inputSurface = mEncoder.createInputSurface();
		}
	}

	public Surface getInputSurface()
	{
		return inputSurface;
	}

	@Override
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public void signalEndOfStream()
	{
		mEncoder.signalEndOfInputStream();
	}

	@Override
	public void onOutputBufferDrained(ByteBuffer outputBuffer,
	                                  MediaCodec.BufferInfo bufferInfo)
	{
		if(buffer == null || buffer.length < bufferInfo.size)
		{
			buffer = new byte[bufferInfo.size];
		}
		outputBuffer.get(buffer, 0, bufferInfo.size);

		// For a codec-config packet the native parser writes the width into result[0] and the
		// height into result[1]; the values are only logged, and the packet is still forwarded
		// below.
		if((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG)!=0){
			int[] result = new int[2];
			RecorderJni.getVideoSizeBySps(buffer, result);
			Log.d("YfCloudVideoEncoder", "actually output size:"+result[0]+","+result[1]);
		}

		if(!dropOutput)
		{
			mEncoderCallback.encode(bufferInfo.flags, bufferInfo.size, buffer,
				bufferInfo.presentationTimeUs, bufferInfo.presentationTimeUs);
		}
	}

	@Override
	public MediaFormat createMediaFormat()
	{
		MediaFormat format = MediaFormat.createVideoFormat(
			mParams.getFrameMime(), mParams.getFrameWidth(), mParams.getFrameHeight());
		// With surface input the codec reads frames from the Surface; otherwise the buffer color
		// format comes from ColorFormatUtil for the HEVC or AVC case.
		format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
			mParams.isUseInputSurface() ?
				MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface : ColorFormatUtil.getColorFormat(mParams.isEnableHEVC()));
		format.setInteger(MediaFormat.KEY_BIT_RATE, mParams.getFrameBitRate());
		format.setInteger(MediaFormat.KEY_FRAME_RATE, mParams.getFrameRate());
		Log.d("YfCloudVideoEncoder", " i frame interval :"+(int)mParams.getFrameIInterval());
		format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, (int)mParams.getFrameIInterval());
		Log.d("YfCloudVideoEncoder", "format: "+format);
		return format;
	}

	@Override
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public void resetBitrate(int bitrate){
		if(mEncoder!=null){
			Bundle param = new Bundle();
			// The argument is in kbps, e.g. 800 becomes 800000 bps; when no codec exists the call
			// does nothing.
			int realBitrate = bitrate*1000; //单位为bps
			Log.e("YfCloudVideoEncoder","reset bitrate in mediacodec:"+realBitrate);
			param.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, realBitrate);
			mEncoder.setParameters(param);
		}
	}

	@Override
	public void onInputBufferConsumed(byte[] data)
	{
		if(mEncoderCallback != null)
		{
			mEncoderCallback.recycle(data);
		}
	}
}

/*
 * Audio encoder built on BaseEncoder: it builds an audio MediaFormat from the EncodeConfig, copies
 * each drained output packet into a reusable byte array, and passes it to the AudioCallback with
 * the presentation time used as both pts and dts. Consumed input arrays go back to the same
 * callback for reuse.
 */
package com.dravilix.encoder.codec;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;

import com.dravilix.encoder.codec.callback.AudioCallback;
import com.dravilix.encoder.entity.EncodeConfig;

import java.nio.ByteBuffer;

public class AudioEncoder extends BaseEncoder
{
	private static final String TAG = AudioEncoder.class.getName();
	private AudioCallback callback;
	private byte[] buffer;
	private long lastPtsUs = -1L;
	private long prevPtsUs = -1L;

	/**
	 * The callback receives the encoded data and is required.
	 * @param params
	 * @param callback
	 */
	public AudioEncoder(EncodeConfig params, AudioCallback callback)
	{
		super(params);
		this.callback = callback;
	}

	@Override
	protected boolean isVideoTrack(){
		return false;
	}

	@Override
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public void initCodec()
	{
		super.initCodec();
	}

	@Override
	public void onOutputBufferDrained(ByteBuffer outputBuffer,
	                                  MediaCodec.BufferInfo bufferInfo)
	{
            // The copy array only ever grows, so it is reused across packets; the callback gets
            // the whole array plus size, and bytes past size may be left over from a larger
            // earlier packet.
            if (buffer == null || buffer.length < bufferInfo.size) {
               buffer = new byte[bufferInfo.size];
            }
       
            outputBuffer.get(buffer, 0, bufferInfo.size);

            //朝上层回调数据
			callback.encode(bufferInfo.flags, bufferInfo.size, buffer,
				bufferInfo.presentationTimeUs, bufferInfo.presentationTimeUs);
	}

	@Override
	public MediaFormat createMediaFormat()
	{
		MediaFormat format = MediaFormat.createAudioFormat(
			mParams.getAudioMime(), mParams.getAudioSampleRate(),mParams.getAudioChannelCount());

		format.setInteger(MediaFormat.KEY_AAC_PROFILE, mParams.getAudioProfile());
		format.setInteger(MediaFormat.KEY_BIT_RATE,mParams.getAudioBitRate());
		return format;
	}

	@Override
	public void onInputBufferConsumed(byte[] data)
	{
		// A null callback turns the return of input arrays into a no-op.
		if(callback != null)
		{
			callback.recycle(data);
		}
	}
}

/*
 * Finds which YUV 4:2:0 input color format the device's hardware encoder accepts. It configures
 * and starts a throwaway encoder with each candidate in turn and caches the index of the first one
 * that works in a static field. getColorFormat returns that MediaCodec color constant.
 * getDstFormat returns a separate code for the same choice: 25 for the semi-planar entry, 0 for
 * the planar one, or -1 when neither starts.
 */
package com.dravilix.encoder.utils;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.dravilix.encoder.entity.Params;

public class ColorFormatUtil {
	/**
	 * Order sets priority: semi-planar is probed first, and the index chosen here is what
	 * getDstFormat maps to its 25 or 0 codes, so reordering changes both results.
	 */
	private static final int[] colorFormats = {
		MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar, // src format
		MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar, // src format
	};
	
	/**
	 * -1 means not probed yet or no candidate worked; a failed probe leaves it at -1, so each
	 * later call probes the encoder again.
	 */
	private static int selectedFormatIndex = -1;


	/**
	 * Returns a started encoder or null; on any failure a partly built codec is released before
	 * null is returned, so the caller only has to release successes.
	 */
	private static final MediaCodec createCodec(MediaFormat videoFormat, Params params) {
		MediaCodec codec = null;
		try {
			codec = MediaCodec.createEncoderByType(params.getFrameMime());

			codec.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

			codec.start();
		} catch (Throwable e) {
			ThrowableExtension.printStackTrace(e);
			if (codec != null) {
				codec.release();
			}
			return null;
		}
		return codec;
	}

	private static MediaFormat createMediaFormat(Params params) {
		MediaFormat videoFormat = null;

		if (params.isLandscape()) {
			videoFormat = MediaFormat.createVideoFormat(params.getFrameMime(), params.getFrameWidth(),
					params.getFrameHeight());
		} else {
			videoFormat = MediaFormat.createVideoFormat(params.getFrameMime(), params.getFrameHeight(),
					params.getFrameWidth());
		}

		videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, params.getFrameBitRate() * 1000);
		videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, params.getFrameRate());
		videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, (int) params.getFrameIInterval());
		return videoFormat;
	}
	
	public static int getColorFormat(boolean h265Enable) {
		if(selectedFormatIndex < 0) // if not selected yet, find one in following callings.
		    getDstFormat(h265Enable); //first call
		if(selectedFormatIndex < 0) {
			return -1;
		} else {
			Log.d("Yf_ColorFormatUtil", "color format:"+colorFormats[selectedFormatIndex]+","+selectedFormatIndex);
			return colorFormats[selectedFormatIndex];
		}
	}
	
	public static int getDstFormat(boolean h265Enable) {
		if(selectedFormatIndex == 0) {
			Log.d("Yf_ColorFormatUtil", "dst format:25");
			return 25;
		} else if(selectedFormatIndex == 1) {
			Log.d("Yf_ColorFormatUtil", "dst format:0");
			return 0;
		} else {
			Params params = new Params();
			params.setEnableHEVC(h265Enable);
			MediaFormat videoFormat = createMediaFormat(params);
			// Check if HW support YUV420 format.
			for(int i = 0; i < colorFormats.length; i++) {
				videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormats[i]);
				MediaCodec codec = createCodec(videoFormat,params);
				if (codec == null) {
					continue;
				} else {
					selectedFormatIndex = i;
					codec.release();
					break;
				}
			}
		
			if(selectedFormatIndex == 0) {
				return 25;
			} else if(selectedFormatIndex == 1) {
				return 0;
			} else {
				Log.e("Yf_ColorFormatUtil", "not support COLOR_FormatYUV420Planar and COLOR_FormatYUV420SemiPlanar.");
				return -1;
			}
		}
	}
}

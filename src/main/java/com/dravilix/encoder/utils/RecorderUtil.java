/*
 * Static helpers for camera recording. initRecordUtil stores the recording root and its Capture
 * and Record paths, makes sure the root exists as a directory and scans the cameras. The path,
 * camera-id and orientation getters later read that shared static state. The remaining helpers
 * pick focus, flash and exposure modes, preview frame rates, and preview and picture sizes from
 * Camera.Parameters, and map a touch point into the camera's -1000..1000 area space.
 */
package com.dravilix.encoder.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

public class RecorderUtil {
	private static final String TAG = RecorderUtil.class.getSimpleName();
	
	/**
	 * Largest allowed gap between a size's width/height ratio and the target ratio; 0.1 lets
	 * 1280x720 (1.778) match an 864x480 target (1.8).
	 */
	private final static double ASPECT_TOLERANCE = 0.1d;
	private static final String CACHE_FOLDER = "record";
	private static final String FILE_SUFFIX = ".mp4";
	private static final int MAX_VOD_TIME = 300;
	private static final int MIN_VOD_TIME = 8;
	
	private static String RECORD_DIR = null;
	private static String VOD_DIR = null;
	private static String CAPTURE_DIR;
	  
	/**
	 * Integer.MIN_VALUE marks a camera not found; being negative, it fails the >= 0 checks in
	 * supportSwitchCamera and getDefaultCameraId, while the plain getters return it as is.
	 */
	private static int CAMERA_FRONT_ID = Integer.MIN_VALUE;
	private static int CAMERA_BACK_ID = Integer.MIN_VALUE;

	private static int CAMERA_FRONT_ORIENTATION = 270;
	private static int CAMERA_BACK_ORIENTATION = 90;
			
	public static String getMuxerSoName() {
		return SystemInfo.sdkInt < Build.VERSION_CODES.LOLLIPOP ? "muxer-m" : "muxer";
	}
	
	public static String getFfmpegSoName() {
		return "ffmpeg";
	}
	
	
	/**
	 * Must run before the path and camera getters are useful. Only the root directory is created
	 * here; the Capture and Record entries are path strings only.
	 */
	public static final void initRecordUtil(String dir) {
		
		RECORD_DIR = dir;
		CAPTURE_DIR = RECORD_DIR + File.separator + "Capture";
		VOD_DIR = RECORD_DIR + File.separator + "Record"; 
		
		File cacheFile = new File(dir);  // rootDir

		if (!cacheFile.exists()) {
			cacheFile.mkdirs();
		} else if (cacheFile.isFile()) {
			cacheFile.delete();
			cacheFile.mkdirs();
		} 
		findCameraIds();
	}
	

	/**
	 * Each facing keeps the last matching camera index, so with two back cameras the higher index
	 * wins, together with its orientation.
	 */
	private static final void findCameraIds() {
		final int numCameras = Camera.getNumberOfCameras();

		Camera.CameraInfo info = new Camera.CameraInfo();

		for (int i = 0; i < numCameras; ++i) {
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				CAMERA_FRONT_ORIENTATION = info.orientation;
				CAMERA_FRONT_ID = i;
			} else if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				CAMERA_BACK_ORIENTATION = info.orientation;
				CAMERA_BACK_ID = i;
			}
		}
	}

	/**
	 * Get Camera Orientation
	 * @param front true for the front camera, false for the back camera
	 */
	public static final int getCameraOrientation(boolean front) {
		return front ? CAMERA_FRONT_ORIENTATION : CAMERA_BACK_ORIENTATION;
	}
	
	public static final boolean needRecycleCameraBuff() {
		
		return (android.os.Build.BRAND.equalsIgnoreCase("Meizu") && android.os.Build.MODEL.equalsIgnoreCase("MX4"))
				|| (android.os.Build.BRAND.equalsIgnoreCase("MediaTek") && android.os.Build.MODEL.equalsIgnoreCase("L7"));
	}
	
	/**
	 * Example: 360 % 16 is 8, so 360 becomes 368, while 480 is already a multiple and is returned
	 * unchanged.
	 */
	public static final int adjustOutputSize (int output) {
		
		int remainder = output % 16;
		
		// round up to a multiple of 16
		return remainder == 0 ? output : output + (16 - remainder);
	}
	
	public static final boolean supportSwitchCamera () {
		return CAMERA_BACK_ID >= 0 && CAMERA_FRONT_ID >= 0;
	}
	
	/**
	 * Prefers the back camera, then the front one; returns -1 when initRecordUtil found neither or
	 * has not run.
	 */
	public static final int getDefaultCameraId() {
		if(CAMERA_BACK_ID >= 0)
			return CAMERA_BACK_ID;
		else if(CAMERA_FRONT_ID >= 0)
			return CAMERA_FRONT_ID;
		else
			return -1;
	}
	
	public static final int getBackCameraId() {
		return CAMERA_BACK_ID;
	}

	public static final int getFrontCameraId() {
		return CAMERA_FRONT_ID;
	}
	
	public static final String getRecordFile(String fileName) {
		
		// Relative names go under the Record path with the .mp4 suffix, e.g. "clip" becomes
		// <root>/Record/clip.mp4, and null becomes the current time in milliseconds. A name
		// already ending in .mp4 gets a second suffix. Absolute paths, and any name while VOD_DIR
		// is null, come back unchanged.
		if(VOD_DIR != null && (fileName == null || !fileName.startsWith("/"))) {
			StringBuilder filePath = new StringBuilder(64);
			filePath.append(VOD_DIR).append(File.separator)
					.append(fileName == null ? System.currentTimeMillis() : fileName)
					.append(FILE_SUFFIX);
			return filePath.toString();
		}
		
		return fileName;
	}  
	  
	public static final String getVodDirectory() {
		return VOD_DIR;
	}

	public static final String getCaptureDirectory() {
		return CAPTURE_DIR;
	}

	public static final String getRecordRootDir() {
		return RECORD_DIR;
	}

	private static String getArch() {
		String ret = "";
		try {
			// Properties takes the text before the first ':' or whitespace as the key and drops
			// the separator, so a "Processor : X" line yields X.
			ret = getProperty("/proc/cpuinfo", "Processor");
		} catch (Exception ignored) {
		}
		return ret;
	}

	private static boolean containFeature(String feature) {
		try {
			// Plain substring test, so asking for "vfp" also matches a Features line that lists
			// only "vfpv3".
			String features = getProperty("/proc/cpuinfo", "Features");
			if (features != null && features.contains(feature))
				return true;
		} catch (Exception ignored) {
		}
		return false;
	}

	/**
	 * Returns "" rather than null when the key is absent or the file cannot be read; the finally
	 * block closes the stream on every path.
	 */
	private static String getProperty(String file, String key) {
		FileInputStream inputStream = null;
		Properties properties = new Properties();
		try {
			inputStream = new FileInputStream(file);
			properties.load(inputStream);
			String ret = properties.getProperty(key);
			if (ret != null)
				return ret;
		} catch (FileNotFoundException e) {
			ThrowableExtension.printStackTrace(e);
		} catch (IOException e1) {
			ThrowableExtension.printStackTrace(e1);
		} finally {
			properties.clear();
			closeIO(inputStream);
		}
		return "";
	}

	public static final void relayoutSurface(View cameraView) {
		// getScreenSize returns portrait dimensions, so height is the longer side; width follows
		// the 480/640 frame aspect, e.g. 1920 gives 1920*480/640 = 1440. Multiplying before
		// dividing keeps integer precision.
		final Point screenSize = getScreenSize(cameraView.getContext());
		final int height = screenSize.y;
		final int width = height * Constants.FRAME_HEIGHT / Constants.FRAME_WIDTH;

		ViewGroup.LayoutParams params = cameraView.getLayoutParams();
		params.width = width;
		params.height = height;
		cameraView.setLayoutParams(params);
	}

	/**
	 * Check whether the configured time has reached the maximum
	 * 
	 * @param vodTime
	 * @return true if it equals the maximum
	 */
	public static final boolean checkMaxVodTime(int vodTime) {
		// Only an exact match with 300 counts, so a value above the maximum returns false.
		return vodTime == MAX_VOD_TIME;
	}
	
	public static final boolean checkMinVodTime(int vodTime) {
		// Unlike the maximum check, anything at or below 8 counts, including 0 and negatives.
		return vodTime <= MIN_VOD_TIME;
	}
	
	public static final boolean supportFlash(Camera.Parameters p) {
		List<String> supportedModes = p.getSupportedFlashModes();
		// Flash counts as supported only when both off and torch are listed, since getFlashMode
		// switches between exactly those two.
		return isSupported(supportedModes, Camera.Parameters.FLASH_MODE_OFF)
				&& isSupported(supportedModes, Camera.Parameters.FLASH_MODE_TORCH);
	}

	public static final boolean isFlashOn(Camera.Parameters p) {
		return Camera.Parameters.FLASH_MODE_TORCH.equals(p.getFlashMode());
	}

	public static final String getFlashMode(Camera.Parameters p, boolean flashOn) {
		return flashOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
	}
	
	public static final String getAutoFocusMode(Camera.Parameters p) {
		List<String> supportedModes = p.getSupportedFocusModes();
		// Continuous video focus is preferred, with plain auto as fallback; null when neither is
		// listed.
		if (isSupported(supportedModes, Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
			return Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
		} else if (isSupported(supportedModes, Camera.Parameters.FOCUS_MODE_AUTO)) {
			return Camera.Parameters.FOCUS_MODE_AUTO;
		}
		return null;
	}

	public static final String getManualFocusMode(Camera.Parameters p) {
		List<String> supportedModes = p.getSupportedFocusModes();
		if (isSupported(supportedModes, Camera.Parameters.FOCUS_MODE_AUTO)) {
			return Camera.Parameters.FOCUS_MODE_AUTO;
		}
		return null;
	}

	public static final String getAutoExposureMode(Camera.Parameters p) {
		// Metering modes come from a vendor parameter holding a comma-separated list; when the
		// parameter is absent the result is null.
		String supportedModes = p.get("auto-exposure-values");
		if (isSupported(supportedModes, "frame-average")) {
			return "frame-average";
		}
		return null;
	}

	public static final String getManualExposureMode(Camera.Parameters p) {
		String supportedModes = p.get("auto-exposure-values");
		if (isSupported(supportedModes, "spot-metering")) {
			return "spot-metering";
		} else if (isSupported(supportedModes, "center-weighted")) {
			return "center-weighted";
		}

		return null;
	}

	/**
	 * All three entries start at the desired rate, and only entry 0 may change. Example: supported
	 * rates 15, 20, 30 and desired 24 give {20, 24, 24}. If every supported rate is above the
	 * desired one, entry 0 keeps the desired rate.
	 */
	public static final int[] getSupportFPSRange(Camera.Parameters p, int desiredPreviewFps) {
		// default fps range setting
		int[] ret = new int[3];
		ret[0] = desiredPreviewFps;
		ret[1] = desiredPreviewFps;
		ret[2] = desiredPreviewFps;

		// /////// Support fps range for preview
		Log.v(TAG, "@@@@@@@@@@@@@@@ Supported Preview Fps:" + p.getSupportedPreviewFrameRates());
		List<Integer> rates = p.getSupportedPreviewFrameRates();
		/* Find best capture rate */
		// Check for a supported preview rate
		if (!isSupported(rates, desiredPreviewFps)) {
			if (rates != null) {
				// If the desired rate is not supported, take the largest rate below it
				Collections.sort(rates);
				for (int i = rates.size() - 1; i >= 0; i--) {
					if (rates.get(i) <= desiredPreviewFps) {
						ret[0] = rates.get(i);
						break;
					}
				}
			}
		}

		for (int[] a : p.getSupportedPreviewFpsRange()) {
			Log.v(TAG, "@@@@@@@@@@@@@@@ Supported Preview Fps Range: minFPS=" + a[Camera.Parameters.PREVIEW_FPS_MIN_INDEX] + "  maxFPS="
					+ a[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
		}

		return ret;
	}

	/**
	 * Maps a touch point in preview pixels to a metering rectangle in the -1000..1000 space, where
	 * -1000 is the preview's left or top edge and 1000 its right or bottom edge.
	 */
	public static Rect calculateTapArea(int focusAreaWidth, int focusAreaHeight, float areaMultiple, float x, float y,
			int previewLeft, int previewRight, int previewTop, int previewBottom) {

		 Log.v(TAG, "@@@@ cal: fw=" + focusAreaWidth + " fh=" + focusAreaHeight + " x="
				 + x +" y=" + y +" pl=" + previewLeft+ " pr=" + previewRight+ " pt=" + previewTop + " pb=" + previewBottom);

		int areaWidth = (int) (focusAreaWidth * areaMultiple);
		int areaHeight = (int) (focusAreaHeight * areaMultiple);

		int centerX = (previewLeft + previewRight) / 2;
		int centerY = (previewTop + previewBottom) / 2;
		// Preview pixels per camera unit. Example: preview 0..1000 both ways, a 100x100 area with
		// multiple 1, tap at (500, 500): unit 0.5, left = (500 - 50 - 500) / 0.5 = -100, right =
		// -100 + 100 / 0.5 = 100. areaWidth / 2 is integer division.
		double unitFocus = ((double) previewRight - previewLeft) / 2000;
		double unitFocusY = ((double) previewBottom - previewTop) / 2000;

		// Need to transform from touch coordinates to camera's coordinates
		// We need both build size and preview size to know the actual ratio between the
		// characteristics of the preview and the touch screen on the device

		int left = (int) ((x - areaWidth / 2 - centerX) / unitFocus);
		int top = (int) ((y - areaHeight / 2 - centerY) / unitFocusY);

		// camera area coordinates range from -1000 to 1000
		left = clamp(left, -1000, 1000);
		top = clamp(top, -1000, 1000);

		// Right and bottom are built from the already clamped left and top, so near an edge the
		// rectangle shrinks: a tap at x = 1000 in the example gives left 900 and right 1100,
		// clamped to 1000.
		int right = (int) (left + areaWidth / unitFocus);
		int bottom = (int) (top + areaHeight / unitFocusY);

		right = clamp(right, -1000, 1000);
		bottom = clamp(bottom, -1000, 1000);
		
		return new Rect(left, top, right, bottom);
	}

	private static int clamp(int x, int min, int max) {
		return x > max ? max : (x < min ? min : x);
	}

	private static <T> boolean isSupported(List<T> supportedList, T anItem) {
		return supportedList != null && supportedList.contains(anItem);
	}

	private static <T> boolean isSupported(T[] supportedArray, T anItem) {
		if (supportedArray != null) {
			for (T t : supportedArray) {
				if (anItem.equals(t)) {
					return true;
				}
			}
		}

		return false;
	}

	private static boolean isSupported(String value, String anItem) {
		// Splits on bare commas without trimming, so "a, b" yields " b", which does not match "b".
		return value != null && isSupported(value.split(","), anItem);
	}

	private static Point getScreenSize(Context context) {
		Point size = new Point();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getSize(size);

		if (size.x > size.y) { // 变成竖直
			int temp = size.x;
			size.x = size.y;
			size.y = temp;
		}

		return size;
	}

	private static void closeIO(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				ThrowableExtension.printStackTrace(e);
			}
		}
	}
	
	/**
	 * Sorts by ascending area and returns the smallest size that is at least 800x480 and covers
	 * the request. Example: with 640x480, 1280x720 and 1920x1080 and a 640x480 request, 640x480
	 * fails the 800 minimum, so 1280x720 is chosen. Otherwise it falls back to the 864x480 aspect
	 * match.
	 */
	public static android.hardware.Camera.Size getOptimalPreviewSize(android.hardware.Camera.Parameters params, int width, int height){
		List<android.hardware.Camera.Size> sizes = params.getSupportedPreviewSizes();
		Collections.sort(sizes, new CameraSizeComparator());
		
		for (android.hardware.Camera.Size s : sizes) {
			if (s.width >= 800 && s.height >= 480 && s.width >= width && s.height >=height) {
				Log.d(TAG,"get minimum size:"+s.width+","+s.height);
				return s;
			}
		}
		
		return getOptimalPreviewSize(0, 864, 480, params);
	}

	/**
	 * First pass keeps sizes within ASPECT_TOLERANCE of the target ratio and picks the height
	 * closest to h. If none fits the ratio, the second pass uses the closest height alone.
	 * Orientations 90 and 270 invert the ratio. Strict < keeps the earliest of equally close
	 * sizes; the result is null only for an empty list.
	 */
	public  static android.hardware.Camera.Size getOptimalPreviewSize(int orientation, int w, int h, android.hardware.Camera.Parameters parameters) {
		
        double targetRatio = (double) w / h;
        if (orientation == 90 || orientation == 270) {
            targetRatio = (double) h / w;
        }

        List<android.hardware.Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        android.hardware.Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;
        int targetHeight = h;
        for (android.hardware.Camera.Size size : sizes) {
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) <= ASPECT_TOLERANCE && Math.abs(size.height - targetHeight) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.height - targetHeight);
            }
        }
        
        if (optimalSize == null) {
            minDiff = Double.MAX_VALUE;
            for (android.hardware.Camera.Size size : sizes) {
                if (Math.abs(size.height - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
        }
		
        
		return optimalSize;
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public static android.util.Size getOptimalPreviewSize(Size[] list,int width, int height){
		// Arrays.asList is backed by the array, so sorting the list also reorders list itself, and
		// the loop below walks sizes in ascending area.
		List<android.util.Size> sizes = Arrays.asList(list);
		Collections.sort(sizes, new SizeComparator());
		
		for (android.util.Size s : list) {
			int w = s.getWidth();
			int h = s.getHeight();
			// Width plus height must also be a multiple of 16, and the ratio exactly 4:3 or 16:9
			// as floats. 1024x768 (sum 1792) and 1280x720 (sum 2000) pass; 800x600 (sum 1400)
			// fails.
			if (w >= 800 && h >= 480 && w >= width && h >=height && (w + h) % 16 == 0
					&&((float)w / h == 4f/3 || (float)w / h == 16f/9) ) {
				Log.d(TAG,"get minimum size:"+w+","+h);
				return s;
			}
		}
		
		return getOptimalPreviewSize(0, 864, 480, sizes);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private static android.util.Size getOptimalPreviewSize(int orientation, int w, int h, List<android.util.Size> sizes) {
		
        double targetRatio = (double) w / h;
        if (orientation == 90 || orientation == 270) {
            targetRatio = (double) h / w;
        }

        android.util.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;
        int targetHeight = h;
        for (android.util.Size size : sizes) {
            double ratio = (double) size.getWidth() / size.getHeight();
            if (Math.abs(ratio - targetRatio) <= ASPECT_TOLERANCE && Math.abs(size.getHeight() - targetHeight) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.getHeight() - targetHeight);
            }
        }
        
        if (optimalSize == null) {
            minDiff = Double.MAX_VALUE;
            for (android.util.Size size : sizes) {
                if (Math.abs(size.getHeight() - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.getHeight() - targetHeight);
                }
            }
        }
		
		return optimalSize;
	}
	
	public static android.hardware.Camera.Size getBestAspectPreviewSize(int displayRotation, int width, int height, 
			android.hardware.Camera.Parameters p) {
		return getBestAspectPreviewSize(displayRotation,width,height,p,0d);
	}
	
    /**
     * Sorts by descending area and keeps the closest ratio, with larger sizes winning ties. The
     * scan stops once the best gap is below findMaxDiffPercentage, so a positive threshold returns
     * the largest size that close; with 0 it never stops early.
     */
    public static android.hardware.Camera.Size getBestAspectPreviewSize(int displayRotation, int width, int height, 
    		android.hardware.Camera.Parameters p, double findMaxDiffPercentage) {
        double targetRatio = (double) width / height;
        double minDiff = Double.MAX_VALUE;

        if (displayRotation == 90 || displayRotation == 270) {
            targetRatio = (double) height / width;
        }

        List<android.hardware.Camera.Size> rawSupportedSizes = p.getSupportedPreviewSizes();
        Collections.sort(rawSupportedSizes, Collections.reverseOrder(new CameraSizeComparator()));
        android.hardware.Camera.Size retSize = null;
        for (android.hardware.Camera.Size size : rawSupportedSizes) {
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) < minDiff) {
                retSize = size;
                minDiff = Math.abs(ratio - targetRatio);
            }
            // stop once the ratio difference is below the given threshold
            if (minDiff < findMaxDiffPercentage) {
                break;
            }
        }
        return retSize;
    }

    public static Camera.Size getSmallestPictureSize(Camera.Parameters parameters) {
        Camera.Size result = null;

        for (Camera.Size size : parameters.getSupportedPictureSizes()) {
            if (result == null) {
                result = size;
            } else {
                int resultArea = result.width * result.height;
                int newArea = size.width * size.height;

                if (newArea < resultArea) result = size;
            }
        }
        return result;
    }
    
    public static String findBestFlashModeMatch(Camera.Parameters params, String ... expectedModes) {
    	List<String> supportedModes = params.getSupportedFlashModes();
 	    if(supportedModes != null) {
 	        // The caller's order is the preference order; the result is null if no listed mode
 	        // matches or no flash modes are reported.
 	        for (String expectedMode : expectedModes) {
 	            if(supportedModes.contains(expectedMode)) return expectedMode;
 	        }
 	    }
 	    return null;
    }

	public static class CameraSizeComparator implements Comparator<android.hardware.Camera.Size>{
	    public int compare(android.hardware.Camera.Size lhs, android.hardware.Camera.Size rhs) {
	        // Orders by pixel area ascending; equal areas, such as 640x480 and 480x640, compare as
	        // equal.
	        int result = (lhs.width * lhs.height) - (rhs.width * rhs.height);
	        return result < 0 ? -1 : (result > 0 ? 1 : 0);
	    }
	}
	
	class RecommendSize {
		public int width, height;
		
		public RecommendSize(int width, int height) {
			this.width = width;
			this.height = height;
		}
	}
	
	private RecommendSize[] mRecommendSize = { new RecommendSize(640, 480) };
	
	
	/**
	 * 5.0以下无法判断
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public static class SizeComparator implements Comparator<android.util.Size>{
	    public int compare(android.util.Size lhs, android.util.Size rhs) {
	        int result = (lhs.getWidth() * lhs.getHeight()) - (rhs.getWidth() * rhs.getHeight());
	        return result < 0 ? -1 : (result > 0 ? 1 : 0);
	    }
	}
}

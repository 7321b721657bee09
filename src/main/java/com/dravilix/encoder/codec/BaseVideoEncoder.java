/*
 * Turns a frame of four bytes per pixel into data of 3/2 bytes per pixel for a subclass encoder.
 * offer blends an overlay into blendOutData through RecorderJni and scales the result into
 * scaleOutData at the configured frame size, which the subclass then queues. The overlay is the
 * logo once addLogoOverlay has set one, otherwise the latest second frame from
 * onSecondFrameAvailable at the set position. start only stores the params, and it must run before
 * offer.
 */
package com.dravilix.encoder.codec;

import com.valrirel.fangyan.core.shooting.jni.RecorderJni;
import com.dravilix.encoder.entity.Params;
import com.dravilix.encoder.entity.YfLogo;
import com.dravilix.encoder.utils.Constants;
import com.dravilix.encoder.utils.FileUtils;
import com.dravilix.encoder.utils.Log;

public class BaseVideoEncoder {

    private static final String TAG = "Yf_BaseVideoEncoder";
    private byte[] blendOutData;
    private byte[] secondFrameData;
    private int secondFrameWidth = 0;
    private int secondFrameHeight = 0;
    private int mSecondFramePositionX;
    private int mSecondFramePositionY;
    private YfLogo mYfLogo;
    protected Params mParams;
    private byte[] tempConvertData;
    protected byte[] scaleOutData;
    private int dstFormat = -1;

    public boolean start(Params params) {
        mParams = params;
        return false;
    }

    public boolean stop() {
        return false;
    }

    public void onSecondFrameAvailable(byte[] data, int width, int height) {
        secondFrameData = data;
        secondFrameWidth = width;
        secondFrameHeight = height;
    }

    public void clearSecondFrame() {
        secondFrameData = null;
        secondFrameWidth = 0;
        secondFrameHeight = 0;
    }

    private boolean dumpNextFrame = false;
    public void offer(byte[] data, int imgWidth, int imgHeight, int orientation, long timestamp) {
        // Reallocated whenever the input size changes, e.g. 1280x720 needs 1,382,400 bytes;
        // scaleOutData is sized once from the params and never resized.
        if (blendOutData == null || blendOutData.length != imgWidth * imgHeight * 3 / 2) {
            blendOutData = new byte[imgWidth * imgHeight * 3 / 2];
        }

        if (scaleOutData == null) {
            scaleOutData = new byte[mParams.getFrameHeight()*mParams.getFrameWidth()*3/2];
        }

        // This early return and the one below leave scaleOutData holding whatever the last
        // converted frame wrote.
        if (data == null) {
            Log.d(TAG, "pbo data is null!");
            return;
        }
        // Without a second frame, the native call gets an empty array and a 0 by 0 size.
        if (secondFrameData == null) {
            Log.d(TAG, "secondFrameData is null!");
            secondFrameData = new byte[0];
            secondFrameWidth = 0;
            secondFrameHeight = 0;
        }

        // In hardware encoder mode the destination format comes from AvcEncoder. While that yields
        // -1, it is asked again on every frame.
        if (mParams.getEncoderMode() == Constants.ENCODER_HW && dstFormat == -1) {
            dstFormat = AvcEncoder.detectDstFormat();
            Log.d(TAG, "get dstFormat:" + dstFormat);
        }

        // Requires four bytes per pixel, e.g. 3,686,400 bytes for 1280x720.
        if (data.length != imgWidth * imgHeight * 4) {
            Log.d(TAG, "data.length:" + data.length + ",mImgWidth:" + imgWidth + ",mImgHeight:" + imgHeight);
            Log.d(TAG, "invalid img width or img height!");
            return;
        }

        if (mYfLogo != null) {
            RecorderJni.getInstance().ImgOverlayProxy(imgWidth, imgHeight, data, mYfLogo.getWidth(), mYfLogo.getHeight(), mYfLogo.getRgbaData(), mYfLogo.getxPosition(), mYfLogo.getyPosition(), blendOutData, mParams.getEncoderMode() == Constants.ENCODER_HW ? dstFormat : 0);
        } else {
            RecorderJni.getInstance().ImgOverlayProxy(imgWidth, imgHeight, data, secondFrameWidth, secondFrameHeight, secondFrameData, mSecondFramePositionX, mSecondFramePositionY, blendOutData, mParams.getEncoderMode() == Constants.ENCODER_HW ? dstFormat : 0);
        }

        if (dumpNextFrame) {
            dumpNextFrame = false;
            FileUtils.writeToFile(blendOutData, "/sdcard/outdata");
        }

        // When not landscape, output is scaled to height by width, which matches the swapped
        // format in AvcEncoder.buildFormat.
        if (!mParams.isLandscape()) {
            RecorderJni.getInstance().ScaleI420(imgWidth, imgHeight, mParams.getFrameHeight(), mParams.getFrameWidth(), blendOutData, scaleOutData);
        } else {
            RecorderJni.getInstance().ScaleI420(imgWidth, imgHeight, mParams.getFrameWidth(), mParams.getFrameHeight(), blendOutData, scaleOutData);
        }
    }

    public void addLogoOverlay(YfLogo logo) {
        // A null logo is ignored, so a logo once set stays in use.
        if (logo != null) {
            this.mYfLogo = logo;
        }
    }

    public void setSecondFramePosition(int x, int y) {
        this.mSecondFramePositionX = x;
        this.mSecondFramePositionY = y;
    }
}

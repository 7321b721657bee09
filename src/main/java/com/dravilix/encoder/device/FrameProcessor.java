/*
 * Converts an RGBA frame into a scaled 4:2:0 frame for the encoder. processFrame has the native
 * ImgOverlayProxy blend either the logo or, when no logo is set, the second frame onto the image
 * while writing 1.5 bytes per pixel into overlayBuffer. ScaleI420 then scales that into
 * outputBuffer at the configured frame size. Both buffers are reused across calls, so each
 * returned array is overwritten by the next call, and the setters only change inputs that the next
 * processFrame reads.
 */
package com.dravilix.encoder.device;

import com.valrirel.fangyan.core.shooting.jni.RecorderJni;
import com.dravilix.encoder.entity.Params;
import com.dravilix.encoder.entity.YfLogo;
import com.dravilix.encoder.utils.ColorFormatUtil;
import com.dravilix.encoder.utils.Constants;
import com.dravilix.encoder.utils.FileUtils;
import com.dravilix.encoder.utils.Log;

public class FrameProcessor {
    // The destination format, probed on the first frame through ColorFormatUtil.getDstFormat.
    private int dstFormat = -1;
    /**
     * Allocated once from the configured frame size, e.g. 640x360 gives 345600 bytes, and not
     * resized afterwards.
     */
    protected byte[] outputBuffer;
    /**
     * Sized to the input frame and reallocated when its size changes, e.g. 1280x720 gives 1382400
     * bytes.
     */
    private byte[] overlayBuffer;
    private int secondFrameWidth = 0;
    private int secondFrameHeight = 0;
    private byte[] secondFrameData;

    private YfLogo logo;
    Params params;
    private boolean dumpNextFrame = false;

    public FrameProcessor(Params params){
        this.params = params;
    }

    private int overlayX;
    private int overlayY;
    public void setSecondFrame(byte[] data, int width, int height){
        this.secondFrameData = data;
        this.secondFrameWidth = width;
        this.secondFrameHeight = height;
    }

    public void clearSecondFrame(){
        this.secondFrameData = null;
        this.secondFrameWidth = 0;
        this.secondFrameHeight = 0;
    }

    public byte[] processFrame(byte[] data,int imgWidth,int imgHeight){
        //init buffer
        //1.5 Yuv
        if(overlayBuffer == null || overlayBuffer.length != imgWidth * imgHeight * 3 / 2){
            overlayBuffer = new byte[imgWidth * imgHeight * 3 / 2];
        }

        if(outputBuffer == null){
            outputBuffer = new byte[params.getFrameHeight() * params.getFrameWidth() * 3 / 2];
        }

        // The buffers are allocated before this check, and a null frame is returned as null.
        if (data == null) {
            Log.d("Yf_FrameProcessManager", "pbo data is null!");
            return data;
        }

        if(secondFrameData == null){
            Log.d("Yf_FrameProcessManager","secondFrameData is null!");
            // Without a second frame, the native call still gets a non-null empty array with a
            // size of 0x0.
            secondFrameData = new byte[0];
            secondFrameWidth = 0;
            secondFrameHeight = 0;
        }

        // In hardware encoder mode dstFormat is probed on the first frame through
        // ColorFormatUtil.getDstFormat(params.isEnableHEVC()), and again while it stays -1.
        if (params.getEncoderMode() == Constants.ENCODER_HW && dstFormat == -1) {
            dstFormat = ColorFormatUtil.getDstFormat(params.isEnableHEVC());
            Log.d("Yf_FrameProcessManager", "get dstFormat:"+dstFormat);
        }

        // Input must be RGBA at 4 bytes per pixel, e.g. 3686400 bytes for 1280x720; any other
        // length returns the input array unconverted.
        if (data.length != imgWidth * imgHeight * 4) {
            Log.e("Yf_FrameProcessManager", "data.length:" + data.length + ",mImgWidth:" +
                    imgWidth + ",mImgHeight:" + imgHeight);
            Log.e("Yf_FrameProcessManager", "invalid img width or img height!");
            return data;
        }

        // A set logo takes precedence and the second frame is ignored; setLogo ignores null, so
        // once set, a logo cannot be cleared here. The last argument is dstFormat in hardware mode
        // and 0 otherwise.
        if (logo != null) {
             RecorderJni.getInstance().ImgOverlayProxy(imgWidth, imgHeight, data, //rgba
                     logo.getWidth(), logo.getHeight(), logo.getRgbaData(),  //logo
                     logo.getxPosition(), logo.getyPosition(),
                     overlayBuffer, (params.getEncoderMode() == Constants.ENCODER_HW) ? dstFormat : 0);
        } else {
            RecorderJni.getInstance().ImgOverlayProxy(imgWidth, imgHeight, data,
                    secondFrameWidth,secondFrameHeight,secondFrameData,
                    overlayX,overlayY,overlayBuffer,(params.getEncoderMode() == Constants.ENCODER_HW) ? dstFormat : 0);
        }

        if(dumpNextFrame){
            dumpNextFrame = false;
            FileUtils.saveBytes(overlayBuffer,"/sdcard/outdata");
        }

        // In portrait the scale target is frameHeight wide by frameWidth tall, matching the
        // swapped sizes EncoderManager gives the video encoder.
        if(!params.isLandscape()) {
            RecorderJni.getInstance().ScaleI420(imgWidth, imgHeight,
                    params.getFrameHeight(), params.getFrameWidth(), overlayBuffer, outputBuffer);
        }else{
                RecorderJni.getInstance().ScaleI420(imgWidth, imgHeight,
                        params.getFrameWidth(), params.getFrameHeight(), overlayBuffer, outputBuffer);
        }
        return outputBuffer;
    }

    public void setLogo(YfLogo logo) {
        if(logo != null){
            this.logo = logo;
        }

    }

    public void setOverlayPosition(int x, int y) {
        this.overlayX = x;
        this.overlayY = y;
    }
}

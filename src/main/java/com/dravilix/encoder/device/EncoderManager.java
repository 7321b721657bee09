/*
 * Runs up to three encoders (main audio, video and second audio), each fed from its own
 * HandlerThread: the queue methods wrap incoming data in a task posted to that thread's Handler,
 * and the task offers the data to the encoder there. start creates a FrameProcessor and starts the
 * encoders the stream type calls for; video frames are converted on the caller's thread before
 * being posted. Encoded packets and recycle requests pass through per-stream adapters into one
 * OnEncoderCallback, with main audio tagged 0 and second audio 1. Overlay position, logo, max fps
 * and mix-audio settings are kept in fields so they reach processors and encoders created later.
 */
package com.dravilix.encoder.device;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import com.valrirel.fangyan.core.shooting.jni.AvcSoftEncoder;
import com.dravilix.encoder.codec.AudioEncoder;
import com.dravilix.encoder.codec.BaseEncoder;
import com.dravilix.encoder.codec.VideoEncoder;
import com.dravilix.encoder.codec.callback.AudioCallback;
import com.dravilix.encoder.codec.callback.VideoCallback;
import com.dravilix.encoder.entity.EncodeConfig;
import com.dravilix.encoder.entity.Params;
import com.dravilix.encoder.entity.YfLogo;
import com.dravilix.encoder.interfaces.OnEncoderCallback;
import com.dravilix.encoder.utils.Constants;
import com.dravilix.encoder.utils.DeviceCapabilities;
import com.dravilix.encoder.utils.Log;
import com.dravilix.encoder.widget.MixAudioInfo;

public class EncoderManager 
{
    private BaseEncoder audioEncoder;
    private BaseEncoder videoEncoder;
    private BaseEncoder secondAudioEncoder;
    private Handler audioHandler;
    private Handler videoHandler;
    private Handler secondAudioHandler;
    private HandlerThread audioThread;
    private HandlerThread videoThread;
    private HandlerThread secondAudioThread;
    private OnEncoderCallback callback;
    /**
     * Holds the last array returned by processFrame, which is the processor's shared output
     * buffer.
     */
    private byte[] processedData;
    private boolean enableDropFrame;
    /**
     * Kept so that setMaxFPS can be reapplied when changeBitrate rebuilds the video encoder.
     */
    private int maxFps = 30;
    private int fallbackFps = 15;
    private FrameProcessor frameProcessor;
    /**
     * Kept so that a FrameProcessor created by a later start gets the position set by setSize.
     */
    private int overlayX,overlayY;
    private YfLogo logo;
    private boolean mixAudio;
    private MixAudioInfo mixAudioInfo;

    public EncoderManager(OnEncoderCallback callback){
        this.callback = callback;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public boolean start(Params params)
    {
        // A new processor is created on every start and receives the stored overlay position and
        // logo, so setSize and setLogo called earlier still take effect.
        frameProcessor = new FrameProcessor(params);
        frameProcessor.setOverlayPosition(overlayX,overlayY);
        if(logo != null){
            frameProcessor.setLogo(logo);
        }
        // A video-only stream skips audio, an audio-only stream skips video, any other type
        // starts both.
        if(params.getStreamType() != Constants.STREAM_TYPE_VIDEO_ONLY)
        {
            startAudioEncoder(params);
        }
        if(params.getStreamType() != Constants.STREAM_TYPE_AUDIO_ONLY)
        {
            startVideoEncoder(params);
        }
        return true;
    }

    public void startVideoEncoder(Params params){
        // Each start creates a fresh thread; all three encoder threads run at
        // THREAD_PRIORITY_AUDIO.
        videoThread = new HandlerThread("video_encoder", Process.THREAD_PRIORITY_AUDIO);
        videoThread.start();
        videoHandler = new Handler(videoThread.getLooper());

        VideoCallback videoCallback = new VideoCallback() {
            @Override
            public boolean encode(int flag, int size, byte[] data, long pts, long dts) {
                // The adapter forwards to the shared callback and returns its result to the
                // encoder.
                return callback.onVideoEncode(flag, size, data, pts, dts);
            }

            @Override
            public void recycle(byte[] data) {
                callback.recycleVideoData(data);
            }
        };
        // Hardware encoder mode uses the MediaCodec encoder, any other mode the software AVC
        // encoder.
        if(params.getEncoderMode() == Constants.ENCODER_HW)
        {
            Log.d("YfEncoderManager2","start hard encoder");
            videoEncoder = new VideoEncoder(createEncoderConfig(true, params), videoCallback);
        } else {
            Log.d("YfEncoderManager2","start sw encoder");
            videoEncoder = new AvcSoftEncoder(createEncoderConfig(true, params), videoCallback);
        }
        videoHandler.removeCallbacksAndMessages(null);
        // initCodec runs on the calling thread; only the offers posted later run on videoThread.
        videoEncoder.initCodec();

    }

    private void startAudioEncoder(Params params) {
        audioThread = new HandlerThread("audio_encoder", Process.THREAD_PRIORITY_AUDIO);
        audioThread.start();
        audioHandler = new Handler(audioThread.getLooper());
        if(mixAudio) {
            // These settings are read only when mixAudio is true, so mixAudioInfo must then be
            // non-null. They are written before the audio config is built from params.
            params.setAudioBitRate(mixAudioInfo.getBitrate());
            params.setAudioChannel(mixAudioInfo.getChannel());
            params.setAudioChannelCount(mixAudioInfo.getChannelCount());
            params.setAudioSampleRate(mixAudioInfo.getSampleRate());
        }
        audioEncoder = new AudioEncoder(createEncoderConfig(false, params), new AudioCallback() {
            @Override
            public boolean encode(int flag, int size, byte[] data, long pts, long dts) {
                // Index 0 marks the main audio stream; the second audio stream uses 1.
                return callback.onAudioEncode(flag, size, data, pts, dts, 0);
            }

            @Override
            public void recycle(byte[] data) {
                callback.recycleAudioData(data);
            }
        });

        audioHandler.removeCallbacksAndMessages(null);

        audioEncoder.initCodec();
    }

    private EncodeConfig createEncoderConfig(boolean isVideo,Params params){
        // Video sizes are swapped for portrait: a 640x360 frame setting yields a 640x360 encoder
        // in landscape and 360x640 in portrait. The frame bitrate is multiplied by 1000, e.g. 800
        // becomes 800000, matching the kbps to bps conversion in VideoEncoder.resetBitrate. Audio
        // values are passed through as they are.
        return isVideo ? EncodeConfig.forVideo(
            params.getFrameMime(), params.isLive(), params.isEnableHEVC(),
                params.isUseInputSurface(),
                params.isLandscape() ? params.getFrameWidth():params.getFrameHeight(),
                params.isLandscape() ? params.getFrameHeight():params.getFrameWidth(),
                params.getFrameBitRate() * 1000, params.getFrameRate(),
                params.getFrameIInterval()) :
            EncodeConfig.forAudio(
                params.getAudioMime(), params.getAudioSampleRate(),
                params.getAudioProfile(), params.getAudioChannelCount(), params.getAudioBitRate());

    }

    public void changeBitrate(Params params){
        // Only a hardware VideoEncoder on KITKAT or later changes bitrate in place; otherwise the
        // video encoder and its thread are torn down, dropping queued frames, and rebuilt from the
        // new params, and the stored drop-frame and max-fps settings are reapplied.
        if(DeviceCapabilities.sdkVersion >= Build.VERSION_CODES.KITKAT && videoEncoder instanceof VideoEncoder){
            videoEncoder.resetBitrate(params.getFrameBitRate());
        }else{
            releaseVideo();
            startVideoEncoder(params);
            if(videoEncoder != null) {
                videoEncoder.enableDropFrame(enableDropFrame);
                videoEncoder.setMaxFPS(maxFps);
            }
        }
    }

    public void setMaxFps(int fps){
        maxFps = fps;
        if(videoEncoder != null) {
            videoEncoder.setMaxFPS(fps);
        }
    }

    public void setMixAudio(boolean mixAudio,MixAudioInfo info) {
        // The audio encoder reads these only when it starts, so a change affects the next
        // startAudioEncoder.
        this.mixAudio = mixAudio;
        mixAudioInfo = info;
    }

    public boolean startSecondAudioEncoder(Params params){
        // The second audio encoder is built from params as given, without the mix-audio overrides,
        // and its codec is initialized on the calling thread.
        secondAudioEncoder = new AudioEncoder(createEncoderConfig(false, params), new AudioCallback() {
            @Override
            public boolean encode(int flag, int size, byte[] data, long pts, long dts) {
                return callback.onAudioEncode(flag,size,data,pts,dts,1);
            }

            @Override
            public void recycle(byte[] data) {
                callback.recycleSecondAudioData(data);
            }
        });
        secondAudioThread = new HandlerThread("second_encoder", Process.THREAD_PRIORITY_AUDIO);
        secondAudioThread.start();
        secondAudioHandler = new Handler(secondAudioThread.getLooper());
        secondAudioEncoder.initCodec();
        return true;
    }

    public void stopSecondAudioEncoder(){
        // Teardown order: pending tasks are dropped, the encoder is released, then the thread
        // quits; quitSafely lets messages already due finish, while plain quit discards them.
        if(secondAudioHandler != null) {
            secondAudioHandler.removeCallbacksAndMessages(null);
        }

        if(secondAudioEncoder != null) {
            secondAudioEncoder.release();
        }

        if(secondAudioThread != null){
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
                secondAudioThread.quitSafely();
            }else{
                secondAudioThread.quit();
            }

        }

        if(frameProcessor != null) {
            // Clearing the second frame lets the overlay run without it; the frame processor
            // itself is kept.
            frameProcessor.clearSecondFrame();
        }
    }

    public void setSize(int x, int y) {
        if(frameProcessor != null) {
            frameProcessor.setOverlayPosition(x,y);
        }

        this.overlayX = x;
        this.overlayY = y;
    }

    public void setSecondFrame(byte[] data, int width, int height) {
        // The array is passed on without copying, so later writes to it show up in the next
        // processed frame.
        if(frameProcessor != null) {
            frameProcessor.setSecondFrame(data, width, height);
        }
    }

    public boolean release()
    {
        // Second audio is stopped first, then video, then main audio; each step skips the parts
        // that were never created.
        stopSecondAudioEncoder();
        releaseVideo();
        releaseAudio();
        return true;
    }

    public void releaseVideo(){
        if(videoHandler != null){
            videoHandler.removeCallbacksAndMessages(null);
        }

        if(videoEncoder != null) {
            videoEncoder.release();
        }

        if(videoThread != null){
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
                videoThread.quitSafely();
            }else{
                videoThread.quit();
            }
        }
    }

    private void releaseAudio() {
        if(audioHandler != null){
            audioHandler.removeCallbacksAndMessages(null);
        }

        if(audioEncoder != null) {
            audioEncoder.release();
        }

        if(audioThread != null){
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
                audioThread.quitSafely();
            }else{
                audioThread.quit();
            }
        }
    }

    /**
     * A task captures its arguments when created and does the encoder offer when it runs on the
     * target thread; width and height are stored, but run does not read them.
     */
    abstract class EncodeTask implements Runnable
    {
        byte[] data;
        int width,height;
        int size;
        long timestampUs;
        public EncodeTask(byte[] data,int width,int height,int size,long timestampUs)
        {
            this.data = data;
            this.size = size;
            this.timestampUs = timestampUs;
            this.width = width;
            this.height = height;
        }
    }

    final class AudioTask extends EncodeTask
    {

        public AudioTask(byte[] data,int width,int height,int size,long timestampUs)
        {
            super(data,width,height,size,timestampUs);
        }

        public void run()
        {
            // The handler exists before the encoder field is assigned, so a task can run first;
            // the check then drops that data.
            if(audioEncoder != null)
            {
                audioEncoder.offer(data, size, timestampUs);
            }
        }
    }

    final class VideoTask extends EncodeTask{
        public VideoTask(byte[] data,int width,int height,int size,long timestampUs){
            super(data,width,height,size,timestampUs);
        }

        public void run(){
            if(videoEncoder != null)
            {
                videoEncoder.offer(data, size, timestampUs);
            }
        }
    }

    final class SecondAudioTask extends EncodeTask{
        public SecondAudioTask(byte[] data,int width,int height,int size,long timestampUs){
            super(data,width,height,size,timestampUs);
        }

        public void run(){
            if(secondAudioEncoder != null) {
                secondAudioEncoder.offer(data, size, timestampUs);
            }
        }
    }

    public void queueAudioData(byte[] data, int size, long timestampUs) {
        if(audioHandler != null) {
            // A zero delay places the task behind those already posted, so data reaches the
            // encoder in arrival order; without a started audio handler the data is dropped.
            audioHandler.postDelayed(new AudioTask(data, -1, -1, size, timestampUs), 0);
        }
    }

    public void queueSecondAudioData(byte[] data,int size,long timestampUs){
        if(secondAudioHandler != null) {
            secondAudioHandler.postDelayed(new SecondAudioTask(data, -1, -1, size, timestampUs), 0);
        }
    }

    public void queueVideoData(byte[] data, int width, int height, int size, long timestampUs) {
        // Frames are dropped when the video encoder thread was never started.
        if(videoHandler != null) {
            // Conversion runs on the calling thread, and processFrame returns the same output
            // array each time, so each queued task gets its own copy before the next frame
            // overwrites it. A null frame comes back null and is not queued.
            processedData = frameProcessor.processFrame(data, width, height);
            if(processedData != null) {
                videoHandler.postDelayed(new VideoTask(processedData.clone(), width, height, processedData.length, timestampUs), 0);
            }
        }
    }

    public void setLogo(YfLogo logo) {
        // Stored so that a processor created by a later start also receives the logo.
        this.logo = logo;
        if(frameProcessor != null){
            frameProcessor.setLogo(logo);
        }
    }

}

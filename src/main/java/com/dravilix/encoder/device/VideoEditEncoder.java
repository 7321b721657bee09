/*
 * Re-encodes a media file: one thread decodes the video track through a filter chain into a
 * hardware or software video encoder, another decodes the audio track and re-encodes it as AAC,
 * and both encoders send packets to one shared muxer proxy. startEdit first runs prepareOutput,
 * which fills default bitrates, resets pass state, derives side paths and starts the muxer, and
 * then launches the two passes. Repeat and speed edits rewrite video timestamps: adjustRepeatPts
 * changes sample times before decoding and seeks back for each repeat, and adjustSpeedPts changes
 * frame times before drawing. Whichever pass finishes second stops the muxer, under a lock on the
 * editor. Progress reaches the listener through a Handler.
 */
package com.dravilix.encoder.device;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.valrirel.fangyan.core.shooting.jni.AvcSoftEncoder;
import com.valrirel.fangyan.core.shooting.jni.RecorderJni;
import com.dravilix.auth.YfSDKAuth;
import com.dravilix.encoder.codec.AudioEncoder;
import com.dravilix.encoder.codec.BaseEncoder;
import com.dravilix.encoder.codec.VideoEncoder;
import com.dravilix.encoder.codec.callback.AudioCallback;
import com.dravilix.encoder.codec.callback.VideoCallback;
import com.dravilix.encoder.effect.output.GlRenderer;
import com.dravilix.encoder.effect.output.OutputSurface;
import com.dravilix.encoder.entity.EncodeConfig;
import com.dravilix.encoder.entity.Params;
import com.dravilix.encoder.entity.YfVideo;
import com.dravilix.encoder.filter.BaseFilter;
import com.dravilix.encoder.interfaces.VideoEditor;
import com.dravilix.encoder.utils.Constants;
import com.dravilix.encoder.widget.YfKitFactory;
import com.dravilix.encoder.widget.YfMediaEditor;
import com.dravilix.encoder.widget.YfMediaKit;
import com.dravilix.encoder.widget.YfMuxerProxy;
import com.dravilix.net.K2Pagent;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

/**
 * Settings from the VideoEditor calls and the per-pass timestamp state are plain fields that both
 * pass threads read. Only the done flags and the muxer shutdown are guarded by a lock on this
 * editor, so every setting should be in place before startEdit.
 */
public class VideoEditEncoder implements VideoEditor {

    private final String TAG = "Yf_DecodeEditEncode";
    /**
     * Action codes passed to mediaKit calls. mediaKitCallback matches STEP_MERGE and STEP_TRAILER
     * to tell the merge result from the step that appends the extra clip.
     */
    private final int STEP_PREPARE = 0x1000;
    private final int STEP_MERGE = 0x1001;
    private final int STEP_TRAILER = 0x1002;
    List<BaseFilter> baseFilters = new ArrayList<>();

    /**
     * Video output type, changed only by encodeHEVC. prepareOutput uses it to choose an HEVC or
     * AVC muxer, and runCodec passes it to EncodeConfig.
     */
    private String mimeType = MediaFormat.MIMETYPE_VIDEO_AVC;
    /**
     * -1 marks an unset bitrate. prepareOutput fills in 1500000 bps for video and 64000 bps for
     * audio, while setBitrate(2000) stores 2000000.
     */
    private int videoBitrate = -1;
    private int audioBitrate = -1;
    private Context context;
    private int width;
    private int height;
    private String inputPath;
    private String outputPath;
    private String processPath;
    private String filterPath;
    private String muxPath;
    private String extraPath;
    private String trailerPath;
    /**
     * Created by createMuxer during prepareOutput and written to by both sinks. Whichever pass
     * ends second stops it and sets it to null.
     */
    YfMuxerProxy muxerProxy = null;
    private MediaMuxer muxer = null;

    private boolean speedEnabled;
    /**
     * Speed window in milliseconds and the reciprocal of the requested scale. All three are NaN
     * until changeVideoSpeed runs, and a NaN start makes every window test in adjustSpeedPts
     * false.
     */
    private double speedStart = Double.NaN;
    private double speedDuration = Double.NaN;
    private double speedFactor = Double.NaN;

    private boolean repeatEnabled;
    /**
     * Repeat window in milliseconds, the number of times it plays, and repeatIndex, the 1-based
     * pass now being read. prepareOutput sets repeatIndex back to 1.
     */
    private double repeatStart = Double.NaN;
    private double repeatDuration = Double.NaN;
    private int repeatCount;
    private int repeatIndex = 1;
    /**
     * IDLE passes source times through, REPEATING rewrites times inside the window, and SEEKING
     * covers samples read right after the extractor jumped back to the window start.
     */
    public enum RepeatState{IDLE,REPEATING,SEEKING};
    RepeatState repeatState = RepeatState.IDLE;
    /**
     * Working values for adjustRepeatPts. lastPts is the previous source sample time,
     * repeatBasePts the last time returned, repeatStep the spacing added per sample in the window,
     * and repeatSeeked tells the feed loop that a seek has already positioned the extractor.
     */
    private long repeatStep;
    private long repeatPts;
    private long repeatStartPts;
    private long lastPts;
    private long repeatBasePts;
    private boolean repeatSeeked;

    /**
     * CHANGING rewrites frame times inside the speed window. RECOVERING closes the gap after a
     * slowdown has left output times ahead of source times. IDLE passes times through.
     */
    private enum SpeedState{IDLE,CHANGING,RECOVERING};
    SpeedState speedState = SpeedState.IDLE;
    /**
     * Working values for adjustSpeedPts. speedAdjustedPts is the last output time, and
     * lastSpeedPts and prevSpeedPts are the current and previous source frame times.
     */
    private long speedAdjustedPts;
    private long speedStartPts;
    private long lastSpeedPts;
    private long prevSpeedPts;

    /**
     * Set by selectTrack when it finds a track of that kind.
     */
    private boolean videoSelected;
    private boolean audioSelected;
    /**
     * Each pass sets its flag in runCodec's finally block while holding the editor lock, and the
     * muxer is stopped once both flags are true.
     */
    private boolean videoDone;
    private boolean audioDone;
    private long longDurationMs = 20000;
    private long shortDurationMs = 10000;
    /**
     * Divisor, set through setSaveProgressListener, that turns frame times into progress values.
     */
    private long progressUnit;
    private EncodeConfig audioConfig;
    private EncodeConfig videoConfig;
    /**
     * Latest frame produced by FrameProcessor for the software encoder. Only the software video
     * path writes it.
     */
    private byte[] filteredFrame;

    /**
     * Runs on the caller's thread before either pass starts, so both passes see the defaults, the
     * reset state and a started muxer. width, height and mimeType must already be set, because
     * they go into the muxer.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void prepareOutput(Context context, String startPath, String editPath) {
        this.context = context;
        if(videoBitrate == -1){
            videoBitrate = 1500000;
        }
        if(audioBitrate == -1){
            audioBitrate = 64000;
        }
        this.inputPath = startPath;
        this.outputPath = editPath;
        // An editor used again starts its passes, repeat passes and speed change afresh.
        videoDone = false;
        audioDone = false;
        repeatIndex = 1;
        repeatState = RepeatState.IDLE;
        lastPts = 0;
        speedState = SpeedState.IDLE;
        lastSpeedPts = 0;
        // Side paths come from replacing every ".mp4" in the output path. out.mp4 gives
        // out_filter.mp4, and from that out_filter_process.mp4, out_filter_mux.mp4 and
        // out_filter_trailer.mp4. The muxer itself is created for editPath.
        this.filterPath = outputPath.replace(".mp4","_filter.mp4");
        this.processPath = filterPath.replace(".mp4", "_process.mp4");
        this.muxPath = filterPath.replace(".mp4", "_mux.mp4");
        this.trailerPath = filterPath.replace(".mp4", "_trailer.mp4");

        // A filter file left over from an earlier run is removed before the new run starts.
        File checkFile = new File(filterPath);
        if(checkFile.exists()){
            checkFile.delete();
        }

        RecorderJni.getInstance();
        try{
            // The muxer is HEVC when mimeType ends with the HEVC MIME type. The arguments fill
            // createMuxer's width, height, bitrate, frameRate, keyFrameInterval, audioChannel and
            // bitWidth, in that order.
            createMuxer(context, mimeType.endsWith(MediaFormat.MIMETYPE_VIDEO_HEVC),
                    width, height, videoBitrate, 1, 30, 1, 8, editPath);
        }catch (IllegalAccessException ex){
            ThrowableExtension.printStackTrace(ex);
        }
        // The muxer is started here, before either pass sends it data through videoSink or
        // audioSink.
        muxerProxy.startMuxer();
    }

    /**
     * Bound to the Looper of the thread that creates the editor, so the listener is called on that
     * thread. Message 0 carries progress in arg1 and is reported only when it rises, capped at 99:
     * arg1 values 10, 5 and 120 report 10 and then 99. Message 1 reports 100 and logs the time
     * since startEdit. lastProgress lives as long as the editor.
     */
    private Handler progressHandler = new Handler(new Handler.Callback() {
        private int lastProgress = 0;
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what){
                case 0:
                    if(msg.arg1 > lastProgress){
                        lastProgress = msg.arg1;
                        if(lastProgress >= 99){
                            lastProgress = 99;
                        }
                        progressListener.onSaveProgress(lastProgress);
                    }
                    break;
                case 1:
                    progressListener.onSaveProgress(100);
                    Log.d(TAG,"edit cost: " + (System.currentTimeMillis() - startTimeMs));
                    break;
            }
            return false;
        }
    });

    /**
     * addFilters replaces this list by reference, and the video pass hands it to the filter chain
     * when the pass starts.
     */
    List<BaseFilter> filters = new ArrayList<>();


    @Override
    public void addFilters(List<BaseFilter> filters) {
        this.filters = filters;
    }

    @Override
    public void encodeHEVC(boolean hevc) {
        // HEVC is used only when it is requested and BaseEncoder.testHevcCodec reports support;
        // otherwise output falls back to AVC.
        if(hevc && BaseEncoder.testHevcCodec()){
            this.mimeType = MediaFormat.MIMETYPE_VIDEO_HEVC;
        }else{
            this.mimeType = MediaFormat.MIMETYPE_VIDEO_AVC;
        }
    }

    /**
     * Chooses the video encoder. false keeps the hardware surface encoder. true sends frames
     * through FrameProcessor into AvcSoftEncoder, because decodeVideo passes !highQuality as hard.
     */
    private boolean highQuality;
    @Override
    public void enableHighQuality(boolean high) {
        Log.w(TAG,"high quality:" + high);
        this.highQuality  = high;
    }



    /**
     * Nothing is recorded unless the auth check passes. start and duration are in milliseconds,
     * because adjustSpeedPts multiplies them by 1000 before comparing them with microsecond frame
     * times.
     */
    @Override
    public void changeVideoSpeed(double start, double duration, double speedScale) {
        Log.d(TAG,"changeVideoSpeed");
        if(!YfSDKAuth.getInstance().configAuthSuccess(9)){
            Log.e(TAG,"slow video config auth failed! ");
            return;
        }
        this.speedEnabled = true;
        this.speedStart = start;
        this.speedDuration = duration;
        // The factor is stored inverted. A scale of 2 stores 0.5 and halves the gaps between frame
        // times in the window, while a scale of 0.5 stores 2 and doubles them. A scale of 0 gives
        // Infinity through double division.
        this.speedFactor = 1/speedScale;
    }

    @Override
    public void reset() {
        Log.d(TAG,"reset: ");
        if(speedEnabled){
            this.speedEnabled = false;
            this.speedStart = Double.NaN;
            this.speedDuration = Double.NaN;
            this.speedFactor = 0;
        }
        if(repeatEnabled){
            this.repeatEnabled = false;
            this.repeatStart = Double.NaN;
            this.repeatDuration = Double.NaN;
            this.repeatCount = 0;
        }
    }

    /**
     * Ignored when the auth check fails. startTime and duration are in milliseconds. count is the
     * total number of times the window plays, the first play included. With count 3 the extractor
     * seeks back twice, because repeatIndex goes 1, 2, 3 and a seek happens only while it is at or
     * below count.
     */
    @Override
    public void repeatVideo(double startTime, double duration, int count) {
        Log.d(TAG,"repeatVideo: ");
        if(!YfSDKAuth.getInstance().configAuthSuccess(8)){
            Log.e(TAG,"repeat config auth failed! ");
            return;
        }
        this.repeatEnabled = true;
        this.repeatStart = startTime;
        this.repeatDuration = duration;
        this.repeatCount = count;
    }

    @Override
    public void setBitrate(int bitrate) {
        this.videoBitrate = bitrate*1000;
    }

    @Override
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public void setSaveProgressListener(long unit, YfMediaEditor.SaveProgressListener listener) {
        this.progressListener = listener;
        this.progressUnit = unit;
    }

    @Override
    public void startEdit(Context context, String startPath, String editPath) throws Throwable {

        prepareOutput(context, startPath, editPath);

        startTimeMs = System.currentTimeMillis();
        VideoEditTask.start(this, context, startPath);
        AudioEditTask.start(this, context ,startPath);
    }

    private YfMediaKit mediaKit;
    /**
     * Handles replies from mediaKit. The merge step either appends a trailer clip or publishes the
     * mux file, and the trailer step publishes the merged file. Both end by reporting 100.
     */
    YfMediaKit.MediaKitCallback mediaKitCallback = new YfMediaKit.MediaKitCallback() {
        @Override
        public void onMediaHandledFinish(int action, int status, String msg) {
            switch (action){
                case STEP_MERGE:
                    // When a clip exists at extraPath, muxPath and extraPath are merged into
                    // trailerPath, and the STEP_TRAILER reply finishes the job. Otherwise the mux
                    // file is renamed to the output path and 100 is reported.
                    if(extraPath != null && new File(extraPath).exists()){
                        ArrayList<YfVideo> videos = new ArrayList<>();
                        YfVideo video1 = new YfVideo();
                        video1.setPath(muxPath);
                        YfVideo video2 = new YfVideo();
                        video2.setPath(extraPath);
                        videos.add(video1);
                        videos.add(video2);
                        mediaKit.mergeMedia(videos,trailerPath,1,STEP_TRAILER);
                    }else{
                        File muxFile = new File(muxPath);
                        if(muxFile.exists()){
                            muxFile.renameTo(new File(outputPath));
                        }
                        if(progressListener !=null){
                            progressHandler.obtainMessage(1, 0, 0)
                                    .sendToTarget();
                        }
                        break;
                    }
                    break;
                case STEP_TRAILER:
                    // Once the trailer version exists, the mux file is deleted and the trailer
                    // file takes over the output path.
                    File muxFile = new File(muxPath);
                    if(muxFile.exists()){
                        muxFile.delete();
                    }
                    File trailerFile = new File(trailerPath);
                    if(trailerFile.exists()){
                        trailerFile.renameTo(new File(outputPath));
                    }
                    if(progressListener !=null){
                        progressHandler.obtainMessage(1, 0, 0)
                                .sendToTarget();
                    }
                    break;
            }
        }
    };

    /**
     * Builds the muxer proxy through the kit factory and stores it in muxerProxy, which the sinks
     * and runCodec use. Only onMuxFinished acts, posting message 1 so the listener gets 100. The
     * other callbacks ignore their events, and getRunInfo returns null.
     */
    protected void createMuxer(Context context, boolean isHevc, int width, int height, int bitrate,
                               int frameRate, int keyFrameInterval,
                               int audioChannel, int bitWidth, String outPath) throws IllegalAccessException{
        muxerProxy = new YfKitFactory.Factory(context).buildMuxManager(context,isHevc,width,height,bitrate,frameRate,
                keyFrameInterval,audioChannel,bitWidth,false,outPath,true, 0, new YfMuxerProxy.OnMuxerCallback() {
                    @Override
                    public void onMuxStart(String url) {

                    }

                    @Override
                    public void onMuxFinished(String url, int statusCode) {
                        if(progressListener !=null){
                            progressHandler.obtainMessage(1, 0, 0)
                                    .sendToTarget();
                        }
                    }

                    @Override
                    public void onMuxError(int err, String message) {

                    }

                    @Override
                    public void onMuxSpeed(int speed) {

                    }

                    @Override
                    public void onMuxSuccess() {

                    }

                    @Override
                    public void needReduceFPS(int rate) {

                    }

                    @Override
                    public void onBufferOverflow() {

                    }

                    @Override
                    public void needRestartEncoder(int bitRate, int videoFrameRate, int extra) {

                    }

                    @Override
                    public void onBufferMsCallback(int bufferCount) {

                    }

                    @Override
                    public void onBufferHandleCallback(int what, int bufferCount, int bufferRemains) {

                    }

                    @Override
                    public K2Pagent.RunInfo getRunInfo() {
                        return null;
                    }

                    @Override
                    public void onInfo(int what, int arg1, int arg2, Object extra) {

                    }
                });
    }

    /**
     * May be null. Every post to progressHandler is guarded by a null check on it, so with no
     * listener no progress messages are posted.
     */
    private YfMediaEditor.SaveProgressListener progressListener;
    /**
     * Set in startEdit after prepareOutput; message 1 logs the time elapsed since then.
     */
    private long startTimeMs;
    /**
     * video true returns the first video track and false the first audio track. It returns -1
     * when there is none, which runCodec turns into an exception.
     */
    private int selectTrack(MediaExtractor extractor, boolean video) {
        int numTracks = extractor.getTrackCount();
        for(int i = 0; i < numTracks; ++i) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            Log.d(TAG,"track: " + i + " (" + mime + "): " + format);
            // The first track of the wanted kind wins, so a file with two video tracks uses the
            // lower index.
            if(video && mime.startsWith("video/")) {
                Log.d(TAG,"Extractor selected track " + i + " (" + mime + "): " + format);
                videoSelected = true;
                return i;
            } else if(!video && mime.startsWith("audio/")) {
                Log.d(TAG,"Extractor selected track " + i + " (" + mime + "): " + format);
                audioSelected = true;
                return i;
            }
        }
        return -1;
    }

    private void decodeVideo(Context context ,String path){
        // hard is the inverse of highQuality, so the high-quality setting selects the software
        // encoder.
        runCodec(context,path,true,!highQuality);
    }

    private void decodeAudio(Context context ,String path){
        // The hard flag only matters for video, so the audio pass passes true.
        runCodec(context,path,false,true);
    }

    /**
     * Each decoder and encoder that runCodec starts is also kept in these lists for release().
     */
    private List<MediaCodec> codecs = new ArrayList<>();
    private List<BaseEncoder> encoders = new ArrayList<>();
    /**
     * Filter chain of the running video pass. The decoder renders into its surface, and the chain
     * draws each frame through the filters.
     */
    private OutputSurface filterChain;
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void runCodec(Context context ,String path, boolean isVideo, boolean hard){
        MediaExtractor extractor = null;
        GlRenderer glRenderer = null;
        MediaCodec codec = null;
        BaseEncoder encoder = null;
        VideoEncoder surfaceEncoder = null;
        try{
            extractor = new MediaExtractor();
            extractor.setDataSource(path);
            int trackIndex = selectTrack(extractor, isVideo);
            if (trackIndex < 0) {
                throw new RuntimeException("No valid track found in " + path);
            }
            extractor.selectTrack(trackIndex);
            MediaFormat format = extractor.getTrackFormat(trackIndex);

            Log.d(TAG,"get input format:"+format.toString());
            if (isVideo) {
                // Video always encodes at the size from setSize and the bitrate chosen in
                // prepareOutput, whatever the source format is.
                videoConfig  = EncodeConfig.create(mimeType,false,
                        mimeType == MediaFormat.MIMETYPE_VIDEO_HEVC,
                        true,width,height,videoBitrate,20,1.0f);

                // Hardware path: the encoder's input surface is the GL target into which
                // processVideoFramesDrain swaps frames.
                if(hard){
                    encoder = new VideoEncoder(videoConfig,videoSink);
                    encoder.initCodec();
                    glRenderer = new GlRenderer(((VideoEncoder) encoder).getInputSurface());
                    glRenderer.init();
                }else {
                    // Software path: a hardware encoder is still made to supply the surface
                    // GlRenderer needs. AvcSoftEncoder shares videoSink and encodes the bytes that
                    // the filter chain hands back.
                    VideoEncoder videoEncoder = new VideoEncoder(videoConfig,videoSink);
                    surfaceEncoder = videoEncoder;
                    videoEncoder.initCodec();
                    glRenderer = new GlRenderer(videoEncoder.getInputSurface());
                    glRenderer.init();
                    encoder = new AvcSoftEncoder(videoConfig,videoSink,5,false);
                    encoder.initCodec();
                }
                encoder.enableDropFrame(false);
                encoder.enableInsertFrame(false);

                // The decoder matches the source MIME type. For AVC only, a decoder whose name
                // contains MTK or IMG.MSVDX is released before the software decoder is created in
                // its place.
                codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
                if(format.getString(MediaFormat.KEY_MIME).equals(MediaFormat.MIMETYPE_VIDEO_AVC)){
                    // use the software H.264 decoder instead of these hardware decoders
                    if(codec.getName().contains("MTK") ||
                            codec.getName().contains("IMG.MSVDX")){
                        codec.release();
                        codec = null;
                        codec = MediaCodec.createByCodecName("OMX.google.h264.decoder");
                    }
                }
                codecs.add(codec);
                encoders.add(encoder);
                // The filter chain must exist before configure, because its surface becomes the
                // decoder's output target.
                filterChain = new OutputSurface();

                filterChain.initialize(width,height);
                filterChain.setFilters(filters);

                // In the software path each filtered frame comes back as bytes, goes through
                // FrameProcessor at the output size, and is offered to AvcSoftEncoder with its
                // time. The hardware path gets frames through the GL surface instead.
                if(!hard){
                    Params frameParams = new Params();
                    frameParams.setFrameWidth(width);
                    frameParams.setFrameHeight(height);
                    frameParams.setLandscape(true);
                    frameParams.setEncoderMode(Constants.ENCODER_SF);
                    final FrameProcessor frameProcessor = new FrameProcessor(frameParams);
                    final BaseEncoder mediaEncoder = encoder;
                    filterChain.setEncodeCallback(new OutputSurface.EncodeCallback() {
                        @Override
                        public void onEncodedFrame(byte[] data, int width, int height, long pts) {
                            filteredFrame = frameProcessor.processFrame(data, width, height);
                            mediaEncoder.offer(filteredFrame,filteredFrame.length,pts);
                        }
                    });
                    filterChain.setEncodeEnabled(true);
                }

                // Because a surface is given, decoded frames are rendered into the filter chain
                // instead of being handed out as byte buffers.
                codec.configure(format, filterChain.getSurface(), null, 0);
                codec.start();
                // The hardware loop drains the encoder and swaps GL buffers itself. The software
                // loop leaves encoding to the filter callback and only polls isOutputDone.
                if(hard){
                    processVideoFramesDrain(extractor, trackIndex, codec, filterChain,glRenderer,encoder);
                }else{
                    processVideoFrames(extractor, trackIndex, codec, filterChain,glRenderer,encoder);
                }
            }else{
                // The audio encoder copies the source's sample rate, AAC profile and channel
                // count. A source whose format lacks "aac-profile" makes getInteger throw, and the
                // catch below ends the audio pass without audio.
                audioConfig = EncodeConfig.create(MediaFormat.MIMETYPE_AUDIO_AAC,format.getInteger(MediaFormat.KEY_SAMPLE_RATE),
                        format.getInteger(MediaFormat.KEY_AAC_PROFILE),format.getInteger(MediaFormat.KEY_CHANNEL_COUNT),audioBitrate);
                encoder = new AudioEncoder(audioConfig,audioSink);
                encoder.initCodec();
                // No surface here, so the audio decoder returns PCM in its output buffers, and
                // processAudioFrames copies that PCM into the encoder.
                codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
                codec.configure(format,null, null, 0);
                codec.start();
                codecs.add(codec);
                encoders.add(encoder);
                processAudioFrames(extractor, trackIndex, codec, encoder);
            }
        }catch (Exception ex){
            ThrowableExtension.printStackTrace(ex);
        }finally {
            // Release runs from the filter chain and renderer down to the encoder, the decoder and
            // the extractor.
            Log.d(TAG,"shutting down encoder, decoder:"+ isVideo);

            if(isVideo){
                if(filterChain!=null){
                    filterChain.release();
                }
                if(glRenderer!=null){
                    glRenderer.release();
                }
                // The software path's hardware encoder only lends its surface to the renderer;
                // ending its stream lets its release finish.
                if(surfaceEncoder!=null){
                    surfaceEncoder.signalEndOfStream();
                    surfaceEncoder.release();
                }
            }

            if(encoder!=null){
                encoder.release();
            }

            if(codec!= null){
                codec.stop();
                codec.release();
            }

            if(extractor!=null){
                extractor.release();
            }

            // Whichever pass ends second, done or failed, stops the muxer, so the file is finalized
            // only after both tracks are written.
            synchronized (this) {
                if (isVideo) {
                    videoDone = true;
                } else {
                    audioDone = true;
                }
                // Only the pass that arrives second sees both flags. Clearing the field after
                // stopping makes stopMuxer run once per proxy.
                if(audioDone && videoDone && this.muxerProxy != null){
                    this.muxerProxy.stopMuxer();
                    this.muxerProxy = null;
                }
            }
        }
    }

    /**
     * Frame loop for the software encoder. Each outer round feeds at most one sample to the
     * decoder, then drains decoder output until none is ready. Each rendered frame is drawn
     * through the filter chain with its speed-adjusted time, which fires the encode callback.
     * After decoder end of stream the loop signals the encoder and spins until isOutputDone. The
     * zero timeout makes every dequeue non-blocking, so the loop busy-polls.
     */
    private void processVideoFrames(MediaExtractor extractor, int trackIndex, MediaCodec decoder, OutputSurface
            frameSaver, GlRenderer glRender, BaseEncoder encoder){
        final int TIMEOUT_USEC = 0;
        ByteBuffer[] decoderInputBuffers = null;
        MediaCodec.BufferInfo decoderOutputInfo = null;
        decoderInputBuffers = decoder.getInputBuffers();
        decoderOutputInfo = new MediaCodec.BufferInfo();

        // -1 means no input yet. It then holds the time of the first input until the first output
        // arrives and becomes 0, so the startup lag is logged once.
        long startWhenNs = -1;
        int inputChunk = 0;
        boolean outputDone = false;
        boolean inputDone = false;
        boolean decoderStopDone = false;
        while (!outputDone) {
            // Feed more data to the decoder.
            if (!inputDone) {
                int inputBufIndex = decoder.dequeueInputBuffer(TIMEOUT_USEC);
                if (inputBufIndex >= 0) {
                    if (startWhenNs == -1) {
                        startWhenNs = System.nanoTime();
                    }

                    ByteBuffer inputBuf = decoderInputBuffers[inputBufIndex];
                    int chunkSize = extractor.readSampleData(inputBuf, 0);
                    if (chunkSize < 0) {
                        // End of stream -- send empty frame with EOS flag set.
                        decoder.queueInputBuffer(inputBufIndex, 0, 0, 0L,
                                MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputDone = true;
                        Log.d("Yf_editVideoData", "sent input EOS");
                    } else {
                        if (extractor.getSampleTrackIndex() != trackIndex) {
                            Log.w("Yf_editVideoData", "WEIRD: got sample from track " +
                                    extractor.getSampleTrackIndex() + ", expected " + trackIndex);
                        }
                        // Sample times are rewritten for repeats before queuing. The decoder then
                        // outputs the rewritten times, and the speed change is applied on top of
                        // them.
                        long presentationTimeUs = adjustRepeatPts(extractor,extractor.getSampleTime());

                        decoder.queueInputBuffer(inputBufIndex, 0, chunkSize,
                                presentationTimeUs, 0 /*flags*/);
                        Log.d("Yf_editVideoData", "submitted frame " + inputChunk + " to dec, size=" +
                                chunkSize);
                        // After a repeat seek the extractor already sits on the sync frame.
                        if (!repeatSeeked) {
                            extractor.advance();
                        }
                        repeatSeeked = false;
                        inputChunk++;
                    }
                } else {
                    Log.d("Yf_editVideoData", "input buffer not available");
                }
            }

            boolean decoderOutputAvailable = !decoderStopDone;
            // after the decoder reached EOS, keep polling until the encoder is done
            while (decoderOutputAvailable || (decoderStopDone && !outputDone)) {
                // isOutputDone is checked first in every round, so both loops stop as soon as the
                // encoder has finished.
                outputDone = encoder.isOutputDone();
                if (outputDone) {
                    break;
                }
                if (!decoderStopDone) {
                    int decoderStatus = decoder.dequeueOutputBuffer(decoderOutputInfo, TIMEOUT_USEC);
                    if (decoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                        // no output available yet
                        Log.d("Yf_editVideoData", "no output from decoder available");
                        decoderOutputAvailable = false;
                    } else if (decoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        // not important for us, since we're using Surface
                        Log.d("Yf_editVideoData", "decoder output buffers changed (we don't care)");
                    } else if (decoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        MediaFormat newFormat = decoder.getOutputFormat();
                        Log.d("Yf_editVideoData", "decoder output format changed: " + newFormat);
                    } else if (decoderStatus < 0) {
                        Assert.fail("unexpected result from decoder.dequeueOutputBuffer: " +
                                decoderStatus);
                    } else { // decoderStatus >= 0
                        if (startWhenNs != 0 ) {
                            // first decode frame
                            long lagNs = System.nanoTime() - startWhenNs;
                            Log.d("Yf_editVideoData", "startup lag " + (lagNs / 1000000.0) + " ms");
                            startWhenNs = 0;
                        }
                        Log.d("Yf_editVideoData", "surface decoder given buffer " + decoderStatus +
                                " (size=" + decoderOutputInfo.size + ")");
                        // Zero-size buffers, such as an empty end-of-stream buffer, are released
                        // without rendering.
                        boolean doRender = (decoderOutputInfo.size != 0);

                        decoder.releaseOutputBuffer(decoderStatus, doRender);
                        if (doRender) {

                            Log.d("Yf_editVideoData", "awaiting frame");

                            // Each buffer released with render true is followed by one awaitFrame
                            // and one drawFrame, so the filter chain draws the frame just
                            // rendered.
                            frameSaver.awaitFrame();
                            Log.d("Yf_editVideoData", "draw frame");
                            // currentPts gets the speed-adjusted time. The progress sent below
                            // uses the decoder's time, which carries only the repeat change.
                            currentPts = adjustSpeedPts(decoderOutputInfo.presentationTimeUs);
                            frameSaver.drawFrame(currentPts);
                            Log.d("Yf_editVideoData", "send save progress");
                            //send progress
                            if(progressListener != null){
                                progressHandler
                                        .obtainMessage(0, (int)(decoderOutputInfo.presentationTimeUs / progressUnit / 10), 0)
                                        .sendToTarget();
                            }
                        }
                        // Decoder end of stream is passed on to the encoder, and decoderStopDone
                        // switches the inner loop to waiting on isOutputDone.
                        if ((decoderOutputInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            Log.d("Yf_editVideoData", "signaling input EOS");
                            encoder.signalEndOfStream();
                            decoderOutputAvailable = false;
                            decoderStopDone = true;
                        }
                    }
                }
            }
        }
        int frameSaveTotal = 0;
        if (frameSaveTotal != inputChunk) {
            Log.d("Yf_editVideoData", "frame lost: " + inputChunk + " in, " +
                    frameSaveTotal + " out");
        }
        videoDone = true;
    }

    /**
     * Last speed-adjusted frame time drawn by the software video loop. It is volatile, so a read
     * from another thread sees the newest write.
     */
    volatile long currentPts;
    /**
     * Frame loop for the hardware encoder, with the same feed and decode steps as
     * processVideoFrames. Each inner round first drains encoder output and keeps going while
     * either the decoder or the encoder still gives output; the outer loop ends once isOutputDone
     * is true. Frames reach the encoder through GL buffer swaps onto its input surface.
     */
    private void processVideoFramesDrain(MediaExtractor videoExtractor, int videoTrackIndex, MediaCodec decoder, OutputSurface
            frameSaver, GlRenderer glRender, BaseEncoder encoder){
        final int TIMEOUT_USEC = 0;
        ByteBuffer[] decoderInputBuffers = null;
        MediaCodec.BufferInfo decoderOutputInfo = null;
        decoderInputBuffers = decoder.getInputBuffers();
        decoderOutputInfo = new MediaCodec.BufferInfo();

        long startWhenNs = -1;
        int inputChunk = 0;
        boolean outputDone = false;
        boolean inputDone = false;
        boolean decoderStopDone = false;
        long presentationTimeUs;
        while (!outputDone) {
            Log.d("Yf_editVideoData", "edit loop");
            // Feed more data to the decoder.
            if (!inputDone) {
                int inputBufIndex = decoder.dequeueInputBuffer(TIMEOUT_USEC);
                if (inputBufIndex >= 0) {
                    if (startWhenNs == -1) {
                        startWhenNs = System.nanoTime();
                    }

                    ByteBuffer inputBuf = decoderInputBuffers[inputBufIndex];
                    int chunkSize = videoExtractor.readSampleData(inputBuf, 0);
                    if (chunkSize < 0) {
                        // End of stream -- send empty frame with EOS flag set.
                        decoder.queueInputBuffer(inputBufIndex, 0, 0, 0L,
                                MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputDone = true;
                        Log.d("Yf_editVideoData", "sent input EOS");
                    } else {
                        if (videoExtractor.getSampleTrackIndex() != videoTrackIndex) {
                            Log.w("Yf_editVideoData", "WEIRD: got sample from track " +
                                    videoExtractor.getSampleTrackIndex() + ", expected " + videoTrackIndex);
                        }
                        presentationTimeUs = adjustRepeatPts(videoExtractor,videoExtractor.getSampleTime());

                        decoder.queueInputBuffer(inputBufIndex, 0, chunkSize,
                                presentationTimeUs, 0 /*flags*/);
                        Log.d("Yf_editVideoData", "submitted frame " + inputChunk + " to dec, size=" +
                                chunkSize);
                        // Same seek rule as in processVideoFrames: a sample read right after a
                        // repeat seek is not followed by advance.
                        if (!repeatSeeked) {
                            videoExtractor.advance();
                        }
                        repeatSeeked = false;
                        inputChunk++;
                    }
                } else {
                    Log.d("Yf_editVideoData", "input buffer not available");
                }
            }

            boolean decoderOutputAvailable = !decoderStopDone;
            boolean encoderOutputAvailable=true;
            while ((decoderOutputAvailable||encoderOutputAvailable)){
                Log.d("Yf_editVideoData", "decoderOutputAvailable："+decoderOutputAvailable +
                        ","+encoderOutputAvailable);
                // A return of -1 means no encoded output was ready. decoderStopDone is passed in
                // so the encoder knows whether the decoder has already ended.
                encoderOutputAvailable = (encoder.drainOutputBuffer(decoderStopDone)!=-1);
                Log.d("Yf_editVideoData", "decoderOutputAvailable："+decoderOutputAvailable +
                        ","+encoderOutputAvailable);
                outputDone = encoder.isOutputDone();

                if (!decoderStopDone) {
                    int decoderStatus = decoder.dequeueOutputBuffer(decoderOutputInfo, TIMEOUT_USEC);
                    if (decoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                        // no output available yet
                        Log.d("Yf_editVideoData", "no output from decoder available");
                        decoderOutputAvailable = false;
                    } else if (decoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        // not important for us, since we're using Surface
                        Log.d("Yf_editVideoData", "decoder output buffers changed (we don't care)");
                    } else if (decoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        MediaFormat newFormat = decoder.getOutputFormat();
                        Log.d("Yf_editVideoData", "decoder output format changed: " + newFormat);
                    } else if (decoderStatus < 0) {
                        Assert.fail("unexpected result from decoder.dequeueOutputBuffer: " +
                                decoderStatus);
                    } else { // decoderStatus >= 0
                        if (startWhenNs != 0 ) {
                            // first decode frame
                            long lagNs = System.nanoTime() - startWhenNs;
                            Log.d("Yf_editVideoData", "startup lag " + (lagNs / 1000000.0) + " ms");
                            startWhenNs = 0;
                        }
                        Log.d("Yf_editVideoData", "surface decoder given buffer " + decoderStatus +
                                " (size=" + decoderOutputInfo.size + ")");
                        boolean doRender = (decoderOutputInfo.size != 0);

                        decoder.releaseOutputBuffer(decoderStatus, doRender);
                        if (doRender) {

                            Log.d("Yf_editVideoData", "awaiting frame");

                            frameSaver.awaitFrame();
                            Log.d("Yf_editVideoData", "draw frame");
                            long ptsUs = adjustSpeedPts(decoderOutputInfo.presentationTimeUs);
                            frameSaver.drawFrame(ptsUs);
                            Log.d("Yf_editVideoData", "send save progress");
                            //send progress
                            if(progressListener != null){
                                progressHandler
                                        .obtainMessage(0, (int)(decoderOutputInfo.presentationTimeUs / progressUnit / 10), 0)
                                        .sendToTarget();
                            }

                            // The presentation time goes to the GL surface in nanoseconds before
                            // the swap submits the frame, so 40,000 µs becomes 40,000,000 ns.
                            if(glRender!=null){
                                long ptsNs = ptsUs*1000;
                                glRender.setPresentationTime(ptsNs);
                                Log.d("Yf_editVideoData", "swapBuffers");
                                glRender.swapBuffers();
                            }
                        }
                        if ((decoderOutputInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            decoderOutputAvailable = false;
                            Log.d("Yf_editVideoData", "signaling input EOS");
                            encoder.signalEndOfStream();
                            decoderStopDone = true;
                        }
                    }
                }
            }
        }
        int frameSaveTotal = 0;
        if (frameSaveTotal != inputChunk) {
            Log.d("Yf_editVideoData", "frame lost: " + inputChunk + " in, " +
                    frameSaveTotal + " out");
        }
        videoDone = true;
    }

    /**
     * Maps a source sample time to the time queued to the decoder. Before the window, times pass
     * through. Inside it, each sample moves the output forward by its source gap divided by
     * repeatCount: at 30 fps with count 3, a 33,333 µs gap adds 11,111 µs. Over count passes the
     * window's output span grows by about one window length. With no repeat set, repeatCount is 0
     * and oriPts is returned unchanged.
     */
    private long adjustRepeatPts(MediaExtractor extractor, long oriPts){
        long adjustPts;
        // After a seek, the step is measured from the window start. A sync frame 20,000 µs past
        // the start with count 2 adds 10,000 µs to the last returned time.
        if(repeatState == RepeatState.SEEKING){
            //刚seek完，要重复的重置位置
            repeatStartPts = (long)(repeatStart*1000);
        }else{
            //lastPts即为要重复的开始位置
            repeatStartPts = lastPts;
        }

        // In IDLE the base follows the source time, which is why times outside the window are
        // returned unchanged. In the other states the base stays at the last returned time, and
        // new steps add onto it.
        if(repeatState == RepeatState.IDLE){
            repeatPts = repeatStartPts;
            repeatBasePts = oriPts;
        }else {
            repeatPts = repeatBasePts;
        }
        lastPts = oriPts;

        if(repeatCount!=0 && repeatStart!=Double.NaN){
            if(repeatIndex<=repeatCount) {
                if (oriPts >= repeatStart * 1000 && oriPts <= (repeatStart + repeatDuration) * 1000) {
                    repeatState = RepeatState.REPEATING;
                    // The step is recomputed only when this sample differs from the reference
                    // time. After a seek that lands exactly on the window start, the previous step
                    // is reused.
                    if (lastPts == repeatStartPts) {
                    } else {
                        repeatStep = (lastPts - repeatStartPts) / repeatCount;
                    }

                    adjustPts = repeatPts + repeatStep;
                    repeatBasePts = adjustPts;

                } else if (oriPts > (repeatStart + repeatDuration) * 1000) {
                    repeatIndex++;
                    if (repeatIndex <= repeatCount) {
                        repeatState = RepeatState.SEEKING;
                        extractor.seekTo((long) (repeatStart * 1000), MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                        repeatSeeked = true;
                    }
                }
            }else{
                // After the last pass the state falls back to IDLE, and source times come back on
                // the following samples.
                repeatState = RepeatState.IDLE;
            }
            adjustPts = repeatBasePts;
            Log.d(TAG,"state:"+repeatState+",ori pts:"+lastPts+",adjust:"+adjustPts);
            return adjustPts;
        }else{
            return oriPts;
        }
    }

    /**
     * Maps a decoded frame time to the time that is drawn and encoded. Inside the window, each
     * frame adds its source gap times speedFactor to the last output time, so factor 0.5 turns
     * 33,333 µs gaps into 16,666 µs. After a slowdown has left the output ahead, RECOVERING adds
     * the gap times 1/speedFactor until the output no longer exceeds the source. After a speed-up,
     * the first frame outside the window repeats the last output time, and the next frame takes
     * its source time.
     */
    private long adjustSpeedPts(long timePts){
        prevSpeedPts = lastSpeedPts;
        if(speedState == SpeedState.IDLE){
            speedStartPts = prevSpeedPts;
            speedAdjustedPts = timePts;
        }else {
            speedStartPts  = speedAdjustedPts;
        }
        lastSpeedPts = timePts;

        // With no speed edit, speedStart is NaN, so the window test fails. In IDLE,
        // speedAdjustedPts equals the input, so neither of the other branches fires and the time
        // passes through.
        if(speedFactor != 1 && speedFactor!=Double.NaN){
            if (lastSpeedPts >= speedStart * 1000 && lastSpeedPts <= (speedStart + speedDuration) * 1000) {
                speedState = SpeedState.CHANGING;
                //根据调整后的时间 确定倍率的pts
                speedAdjustedPts = (long)(speedStartPts + (lastSpeedPts - prevSpeedPts)*speedFactor);
            }else if(speedAdjustedPts > lastSpeedPts) {
                speedState = SpeedState.RECOVERING;
                speedAdjustedPts =(long)(speedStartPts + (lastSpeedPts - prevSpeedPts)*(1/speedFactor));
            }else if (speedAdjustedPts < lastSpeedPts){
                //如果调整后的时间小于实际时间则一致
                speedState = SpeedState.IDLE;
            }
            return speedAdjustedPts;
        }else{
            return timePts;
        }
    }

    /**
     * Stops and releases every decoder and encoder collected by runCodec. The first exception ends
     * both loops and is printed.
     */
    @Override
    public void release() {
        try {
            for(MediaCodec codec:codecs){
                if(codec != null){
                    codec.stop();
                    codec.release();
                }
            }
            for(BaseEncoder encoder:encoders){
                if(encoder != null){
                    encoder.release();
                }
            }
        }catch (Exception ex){
            ThrowableExtension.printStackTrace(ex);
        }
    }

    /**
     * Encoded video packets from either encoder go straight to the muxer proxy, and the proxy's
     * result is returned to the encoder.
     */
    VideoCallback videoSink = new VideoCallback() {
        @Override
        public void recycle(byte[] bytes) {

        }

        @Override
        public boolean encode(int flags, int size, byte[] data, long pts, long dts) {
            return muxerProxy.sendVideoData(flags,size,pts,dts,data);
        }
    };
    /**
     * Encoded AAC packets go to the proxy's audio input. recycle does nothing in either sink.
     */
    AudioCallback audioSink = new AudioCallback() {
        @Override
        public void recycle(byte[] bytes) {

        }

        @Override
        public boolean encode(int flags, int size, byte[] data, long pts, long dts) {
            return muxerProxy.sendAudioData(flags,size,pts,dts,data,0);
        }
    };
    /**
     * Scratch array for decoded PCM, used only by the audio pass and grown to fit the largest
     * chunk.
     */
    private byte[] audioBuffer;

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void processAudioFrames(MediaExtractor audioExtractor, int audioTrackIndex, MediaCodec decoder, BaseEncoder encoder){
        final int TIMEOUT_USEC = 0;
        ByteBuffer[] decoderInputBuffers = null;
        ByteBuffer[] decoderOutputBuffers = null;
        MediaCodec.BufferInfo decoderOutputInfo = null;
        decoderInputBuffers = decoder.getInputBuffers();
        decoderOutputBuffers = decoder.getOutputBuffers();
        decoderOutputInfo = new MediaCodec.BufferInfo();

        long startWhenNs = -1;
        int inputChunk = 0;
        boolean outputDone = false;
        boolean inputDone = false;
        boolean decoderStopDone = false;
        long presentationTimeUs;
        while (!outputDone) {
            Log.d("Yf_editAudioData", "edit loop");
            // Feed more data to the decoder.
            if (!inputDone) {
                int inputBufIndex = decoder.dequeueInputBuffer(TIMEOUT_USEC);
                if (inputBufIndex >= 0) {
                    if (startWhenNs == -1) {
                        startWhenNs = System.nanoTime();
                    }

                    ByteBuffer inputBuf = decoderInputBuffers[inputBufIndex];
                    int chunkSize = audioExtractor.readSampleData(inputBuf, 0);
                    if (chunkSize < 0) {
                        // End of stream -- send empty frame with EOS flag set.
                        decoder.queueInputBuffer(inputBufIndex, 0, 0, 0L,
                                MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputDone = true;
                        Log.d("Yf_editAudioData", "sent input EOS");
                    } else {
                        if (audioExtractor.getSampleTrackIndex() != audioTrackIndex) {
                            Log.w("Yf_editAudioData", "WEIRD: got sample from track " +
                                    audioExtractor.getSampleTrackIndex() + ", expected " + audioTrackIndex);
                        }
                        presentationTimeUs = audioExtractor.getSampleTime();

                        decoder.queueInputBuffer(inputBufIndex, 0, chunkSize,
                                presentationTimeUs, 0 /*flags*/);
                        Log.d("Yf_editAudioData", "submitted frame " + inputChunk + " to dec, size=" +
                                chunkSize);
                        // Audio has no repeat seek, so the extractor advances after every sample.
                        audioExtractor.advance();
                        inputChunk++;
                    }
                } else {
                    Log.d("Yf_editAudioData", "input buffer not available");
                }
            }

            boolean decoderOutputAvailable = !decoderStopDone;
            boolean encoderOutputAvailable=true;
            while ((decoderOutputAvailable||encoderOutputAvailable)){
                Log.d("Yf_editAudioData", "decoderOutputAvailable："+decoderOutputAvailable +
                        ","+encoderOutputAvailable);
                encoderOutputAvailable = (encoder.drainOutputBuffer(decoderStopDone)!=-1);
                Log.d("Yf_editAudioData", "decoderOutputAvailable："+decoderOutputAvailable +
                        ","+encoderOutputAvailable);
                outputDone = encoder.isOutputDone();

                if (!decoderStopDone) {
                    int decoderStatus = decoder.dequeueOutputBuffer(decoderOutputInfo, TIMEOUT_USEC);
                    if (decoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                        // no output available yet
                        Log.d("Yf_editAudioData", "no output from decoder available");
                        decoderOutputAvailable = false;
                    } else if (decoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        // Unlike the surface-based video loops, this loop reads output buffers by
                        // index, so it must fetch the array again when the buffers change.
                        decoderOutputBuffers = decoder.getOutputBuffers();
                        Log.d("Yf_editAudioData", "decoder output buffers changed (we don't care)");
                    } else if (decoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        MediaFormat newFormat = decoder.getOutputFormat();
                        Log.d("Yf_editAudioData", "decoder output format changed: " + newFormat);
                    } else if (decoderStatus < 0) {
                        Assert.fail("unexpected result from decoder.dequeueOutputBuffer: " +
                                decoderStatus);
                    } else { // decoderStatus >= 0
                        if (startWhenNs != 0 ) {
                            // first decode frame
                            long lagNs = System.nanoTime() - startWhenNs;
                            Log.d("Yf_editAudioData", "startup lag " + (lagNs / 1000000.0) + " ms");
                            startWhenNs = 0;
                        }
                        Log.d("Yf_editAudioData", " decoder given buffer " + decoderStatus +
                                " (size=" + decoderOutputInfo.size + ") flag:"+ decoderOutputInfo.flags);

                        ByteBuffer decoderOutputBuffer = decoderOutputBuffers[decoderStatus];

                        if (decoderOutputBuffer == null) {
                            Assert.fail("decoderOutputBuffer " + decoderStatus +
                                    " was null");
                        }

                        if ((decoderOutputInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM)!=0) {
                            Log.d("Yf_editAudioData", "audio decoder output " + decoderOutputInfo.size + " bytes");
                            // End of stream is offered again and again until feedInputBuffer
                            // accepts it. Data chunks below are offered only once.
                            while(!encoder.feedInputBuffer(null,0,decoderOutputInfo.presentationTimeUs,MediaCodec.BUFFER_FLAG_END_OF_STREAM)){

                            }
                        }else {
                            // Buffers without the end-of-stream flag and with no bytes are
                            // released without feeding the encoder.
                            if (decoderOutputInfo.size > 0) {
                                // Copy the decoded PCM out of the decoder buffer.

                                decoderOutputBuffer.position(decoderOutputInfo.offset);
                                // position and limit select the valid bytes, and clear afterwards
                                // restores the buffer for the decoder's next use.
                                decoderOutputBuffer.limit(decoderOutputInfo.offset + decoderOutputInfo.size);
                                // The scratch array only grows. Chunks of 4096 and then 8192 bytes
                                // allocate twice, a later 4096-byte chunk reuses the 8192-byte
                                // array, and the size argument tells the encoder how many bytes
                                // count.
                                if (audioBuffer == null || audioBuffer.length < decoderOutputInfo.size) {
                                    audioBuffer = new byte[decoderOutputInfo.size];
                                }

                                decoderOutputBuffer.get(audioBuffer, 0, decoderOutputInfo.size);
                                decoderOutputBuffer.clear();
                                Log.d("Yf_editAudioData", "audio decoder output " + decoderOutputInfo.size + " bytes");
                                encoder.feedInputBuffer(audioBuffer, decoderOutputInfo.size, decoderOutputInfo.presentationTimeUs, decoderOutputInfo.flags);
                            }
                        }

                        // Released without rendering, because the audio decoder has no surface.
                        decoder.releaseOutputBuffer(decoderStatus, false);

                        if ((decoderOutputInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            decoderStopDone = true;
                            decoderOutputAvailable = false;
                            Log.d("Yf_editAudioData", "signaling input EOS");
                        }
                    }
                }
            }
        }
        int frameSaveTotal = 0;
        if (frameSaveTotal != inputChunk) {
            Log.d("Yf_editAudioData", "frame lost: " + inputChunk + " in, " +
                    frameSaveTotal + " out");
        }
        audioDone = true;
    }


    /**
     * Runs decodeAudio on a new thread named "codec test". run stores any Throwable in error
     * instead of letting it end the thread.
     */
    private static class AudioEditTask implements Runnable {
        private VideoEditEncoder editor;
        private Context context;
        private String input;
        private Throwable error;

        private AudioEditTask(VideoEditEncoder editor, Context context, String input) {
            this.editor = editor;
            this.context = context;
            this.input = input;
        }

        @Override
        public void run() {
            try {
                editor.decodeAudio(context,input);
            } catch (Throwable th) {
                error = th;
            }
        }

        /**
         * Returns once the thread is started, without joining it.
         */
        public static void start(VideoEditEncoder editor, Context context, String input) throws Throwable {
            AudioEditTask wrapper = new AudioEditTask(editor,context,input);
            Thread th = new Thread(wrapper, "codec test");
            th.start();
            if (wrapper.error != null) {
                throw wrapper.error;
            }
        }
    }

    /**
     * Same as AudioEditTask, but for the video pass, calling decodeVideo on its own thread.
     */
    private static class VideoEditTask implements Runnable {
        private VideoEditEncoder editor;
        private Context context;
        private String input;
        private Throwable error;

        private VideoEditTask(VideoEditEncoder editor, Context context, String input) {
            this.editor = editor;
            this.context = context;
            this.input = input;
        }

        @Override
        public void run() {
            try {
                editor.decodeVideo(context,input);
            } catch (Throwable th) {
                error = th;
            }
        }

        public static void start(VideoEditEncoder editor, Context context, String input) throws Throwable {
            VideoEditTask wrapper = new VideoEditTask(editor,context,input);
            Thread th = new Thread(wrapper, "codec test");
            th.start();
            if (wrapper.error != null) {
                throw wrapper.error;
            }
        }
    }

}

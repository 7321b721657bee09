/*
 * Connects camera preview, GL rendering, and audio capture and playback, and hands timed audio and
 * video to a DeviceCallback. A capture loop on its own HandlerThread reads 960-byte PCM blocks.
 * Depending on flags, each block is passed through an Audioproc instance, played back, mixed with
 * buffered secondary audio, and dispatched with timestamps from a shared RecorderPts. Video
 * arrives through the PboRenderer's EncodeListener callbacks and is held back until audio has
 * started or markAudioRendering runs; after the first audio block, audio in turn waits for the
 * first video frame unless the stream is audio-only. The processor is replaced and released under
 * the instance lock that processMainAudio, processSecondaryAudio and setAudioProcOption hold.
 * setPreviewView must come before rendering, filters or picture saving, and startRecord needs a
 * camera kit unless the stream is audio-only.
 */
package com.dravilix.encoder.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder.AudioSource;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.valrirel.fangyan.core.shooting.jni.Audioproc;
import com.valrirel.fangyan.core.shooting.jni.RecorderJni;
import com.dravilix.encoder.audio.AudioFrameBuffer;
import com.dravilix.encoder.camera.CameraFactory;
import com.dravilix.encoder.camera.CameraKit;
import com.dravilix.encoder.effect.PictureSaveTask;
import com.dravilix.encoder.effect.renderer.BaseRenderer;
import com.dravilix.encoder.effect.renderer.PboRenderer;
import com.dravilix.encoder.entity.Params;
import com.dravilix.encoder.entity.RecorderPts;
import com.dravilix.encoder.filter.BaseFilter;
import com.dravilix.encoder.interfaces.DeviceCallback;
import com.dravilix.encoder.interfaces.OnCameraCallback;
import com.dravilix.encoder.interfaces.OnDrawFrameCallback;
import com.dravilix.encoder.utils.ByteArrayUtils;
import com.dravilix.encoder.utils.Constants;
import com.dravilix.encoder.utils.DeviceCapabilities;
import com.dravilix.encoder.utils.Log;
import com.dravilix.encoder.utils.ObjectPools;
import com.dravilix.encoder.widget.AudioPtsSource;
import com.dravilix.encoder.widget.MixAudioInfo;
import com.dravilix.encoder.widget.VideoPtsSource;
import com.dravilix.encoder.widget.YfEncoderKit;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Acts as the renderer's EncodeListener, so onTimestamp and onEncodedFrame are its video entry
 * points; audio comes from AudioRecordHandler or is pushed in through writeSecondaryAudio,
 * processMainAudio and processSecondaryAudio.
 */
public class DeviceManager implements BaseRenderer.EncodeListener {

    /**
     * Owns one AudioRecord and runs the blocking read loop as a Runnable posted to its own looper,
     * so the loop occupies the audio_source thread until capturing turns false.
     */
    final class AudioRecordHandler extends Handler implements Runnable {
        
        /**
         * Frame locked from secondaryAudioBuffer for one MixPcm call; each lockFrame is followed
         * by unlockFrame.
         */
        AudioFrameBuffer.AudioFrame mixFrame;
        private AudioRecord recorder;
        /**
         * Written by stopCapture on the caller's thread and read by the loop on the capture
         * thread, hence volatile; it is the loop's only stop signal.
         */
        private volatile boolean capturing;

        public AudioRecordHandler(Looper looper) {
            super(looper);
        }


        /**
         * Runs on the caller's thread and does nothing while already capturing. On success the
         * recorder is recording, capturing is true and run is queued; on any throwable the handler
         * stays idle, which startAudioRecordThread detects by reading capturing.
         */
        public void startCapture(Params params) {
            Log.d(TAG, "AudioSource begin");
           
            if(!capturing) {
                try {   
                    recorder = createAudioRecord(params);
                    // Effects are attached only when echo cancelling was requested and the mic is
                    // on. The chain is conditional: noise suppression is tried only after the echo
                    // canceller enabled, and gain control only after that. nsEnabled records
                    // whether suppression took, and run copies raw bytes instead of calling the
                    // processor when it is true; when this branch is skipped, nsEnabled keeps its
                    // earlier value.
                    if(aecRequested && micEnabled) {
                        if(DeviceCapabilities.isAudioEffectSupported() && DeviceCapabilities.isAecAvailable()) {
                            AcousticEchoCanceler aec = AcousticEchoCanceler.create(recorder.getAudioSessionId());
                            Log.d(TAG, "aec:" + aec.getEnabled());
                            if (aec.setEnabled(true) == AudioEffect.SUCCESS) {
                                Log.d(TAG, "aec-->success");
                                NoiseSuppressor ns = NoiseSuppressor.create(recorder.getAudioSessionId());
                                Log.d(TAG, "ns:" + ns.getEnabled());
                                int status = ns.setEnabled(true);
                                nsEnabled = status == AudioEffect.SUCCESS;
                                Log.d(TAG, "ns-->" + status);
                                if(DeviceCapabilities.isAgcAvailable()) {
                                    AutomaticGainControl agc = AutomaticGainControl.create(recorder.getAudioSessionId());
                                    Log.d(TAG, "agc:" + agc.getEnabled());
                                    if (agc.setEnabled(true) == AudioEffect.SUCCESS) {
                                        Log.d("TAG", "agc-->success");
                                    }
                                } else {
                                    Log.d(TAG, "isAGCAvailable:" + false);
                                }
                            } else {
                                nsEnabled = false;
                            }
                        } else {
                            nsEnabled = false;
                            Log.d(TAG, "isAECAailable:" + false);
                        }
                    }
                    // capturing is set only after startRecording returns, so a throwing start
                    // leaves it false and run is never posted.
                    recorder.startRecording();
                    capturing = true;
                    post(this);
                } catch (Throwable e) {
                    ThrowableExtension.printStackTrace(e);
                    // A recorder that did not start is released here; stopCapture only releases
                    // a running one.
                    if(recorder != null) {
                        recorder.release();
                        recorder = null;
                    }
                }
            }
        }

        /**
         * Clearing capturing first lets the loop exit after its current pass, and
         * removeCallbacksAndMessages drops run if it has not begun. Errors from stop or release
         * are logged, and the reference is dropped either way.
         */
        public void stopCapture() {
            if(capturing) {
                capturing = false;
                removeCallbacksAndMessages(null);
                try {
                    recorder.stop();
                    recorder.release();
                } catch (Throwable e) {
                    ThrowableExtension.printStackTrace(e);
                }
                recorder = null;
            }
        }

        /**
         * Reads fixed-size blocks and routes each one by the current flags; other threads may
         * change those flags between iterations.
         */
        @Override
        public void run() {
            // Works on a local copy, so stopCapture nulling the field does not affect a read in
            // progress.
            final AudioRecord rec = recorder;
            if(null != rec) {
                /*
                 * Elevate priority for capturing
                 */
                Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
                try {
                    while(capturing){
                        // Each block comes from the shared pool when the pool yields one and is
                        // allocated otherwise; recycleLargeBuffer is the way back into the pool
                        // once a consumer is done with it.
                        recordBuffer = largeBufferPool.acquire();
                        if(recordBuffer == null) {
                            recordBuffer = new byte[AUDIO_RECORD_IN_BUFFER];
                        }                        
                        // AUDIO_RECORD_IN_BUFFER is 480 * 2 = 960 bytes, which for 16-bit mono
                        // samples is 480 samples, or 10 ms at 48000 Hz. A zero or negative return
                        // skips all processing for this pass.
                        final int receive = rec.read(recordBuffer, 0, AUDIO_RECORD_IN_BUFFER);
                        if(receive > 0) {
                            // Fast path: with no mixing, the mic off, and either playback off or
                            // output on the speaker, the raw block is dispatched unprocessed. For
                            // example, playback on with a wired headset (usingSpeakers false)
                            // takes the processing branch instead.
                            if(!audioMixing && !micEnabled && ( !audioPlayEnabled || usingSpeakers)) {                                
                                dispatchAudioData(recordBuffer, receive);
                            } else {    
                                processedBuffer = smallBufferPool.acquire();
                                if(processedBuffer == null) {
                                    processedBuffer = new byte[receive];
                                }
                                
                                // The processor is built lazily on the first processed block and
                                // rebuilt whenever setAudioDelay has set delayAdjusted, so a new
                                // delay takes effect on the next block. audioDelayMs,
                                // AUDIO_PROCESS_FRAME_SIZE and AUDIO_SAMPLE_RATE are among its
                                // constructor arguments.
                                if(audioProcessor == null || delayAdjusted) {
                                    // Released and replaced under the lock that other threads
                                    // hold while they use the processor.
                                    synchronized (DeviceManager.this) {
                                        if(audioProcessor != null) {
                                            audioProcessor.release();
                                            audioProcessor = null;
                                        }
                                        audioProcessor = new Audioproc(true, true, true, false, audioDelayMs, 10, 2, AUDIO_PROCESS_FRAME_SIZE, AUDIO_SAMPLE_RATE, 1);
                                    }
                                    delayAdjusted = false;
                                    Log.d(TAG, "create new audio proc");
                                }
                                // While the platform noise suppressor is active, the block is
                                // copied through unchanged. Otherwise the processor writes its
                                // output into processedBuffer, and a non-zero status is only
                                // logged.
                                if(nsEnabled) {
                                    System.arraycopy(recordBuffer, 0, processedBuffer, 0, receive);
                                } else {
                                    int status = audioProcessor.process(recordBuffer, null, processedBuffer, 0, 0, 0, AUDIO_PROCESS_FRAME_SIZE, new int[1]);
                                    if(status != 0) {
                                        Log.e(TAG, "Audio process error," + status);
                                    }
                                }                                                                                          
                                // Monitoring: the processed block is written to the AudioTrack
                                // that AudioPlayHandler created.
                                if(audioTrack != null && audioPlayEnabled) {
                                    audioTrack.write(processedBuffer, 0, processedBuffer.length);
                                }
                                // On a headset with mixing on, the mic block is combined with
                                // secondary audio only when more than receive bytes are buffered.
                                // For example, with 960 read and 2000 buffered, one frame is
                                // locked, mixed into mixedBuffer and 960 bytes consumed; with 900
                                // buffered, the processed block is copied as is.
                                if(audioMixing && !usingSpeakers) {
                                    mixedBuffer = largeBufferPool.acquire();
                                    if(mixedBuffer == null) {
                                        mixedBuffer = new byte[receive];
                                    }
                                    if(secondaryAudioBuffer.size() > receive) {            
                                        mixFrame = secondaryAudioBuffer.lockFrame();
                                        RecorderJni.MixPcm(processedBuffer, mixFrame.data, 0 , mixedBuffer);
                                        secondaryAudioBuffer.unlockFrame();
                                        secondaryAudioBuffer.consume(receive);
                                    } else {
                                        mixedBuffer = ByteArrayUtils.copyOf(processedBuffer, 0, receive);
                                    }
                                }
                                
                                // For headset playback without mixing or mic, a copy of the
                                // processed block goes to processMainAudio. That method passes it
                                // to the processor as its second argument and, since the speaker
                                // is not in use, appends it to secondaryAudioBuffer.
                                if(audioPlayEnabled && !usingSpeakers && audioTrack != null && !audioMixing && !micEnabled) {
                                    byte[] play = processedBuffer.clone();
                                    processMainAudio(play, play.length);
                                }
                                
                                // Both buffers are non-null before dispatch, covering the paths
                                // above that never filled them.
                                if(processedBuffer == null) {
                                    processedBuffer = new byte[receive];
                                }
                                if(mixedBuffer == null) {
                                    mixedBuffer = new byte[receive];
                                }
                                // With mixing, the main track is dispatched first so its timestamp
                                // can be reused for the second track; the main track is the mixed
                                // block on a headset and the raw block on the speaker. The
                                // processed mic block then goes out as second audio with the same
                                // pts, or 0 if the main dispatch was held back.
                                if(audioMixing) {
                                    if(!usingSpeakers) {
                                        dispatchSecondAudio(processedBuffer, receive, dispatchAudioData(mixedBuffer, receive));
                                    } else {
                                        dispatchSecondAudio(processedBuffer, receive, dispatchAudioData(recordBuffer, receive));
                                    }
                                } else if(micEnabled || audioPlayEnabled) {
                                    dispatchAudioData(processedBuffer, receive); //mic
                                }
                            }                                 
                        }                                       
                        Thread.yield();
                    }
                } catch (IllegalStateException e) {
                    ThrowableExtension.printStackTrace(e);
                    secondaryAudioBuffer.unlockFrame();
                }
                // The processor lives as long as this loop and is released when it ends, under the
                // same lock as its replacement, so the next capture builds a new one.
                if(audioProcessor != null) {
                    synchronized (DeviceManager.this) {
                        audioProcessor.release();
                        audioProcessor = null;
                    }
                }
                Log.i(TAG, "read audio data finished");
            }
        }

        /**
         * Buffer size is the larger of twice the platform minimum and one 10 ms slice; for 44100
         * Hz stereo 16-bit, the slice is 2 * 2 * 441 = 1764 bytes. Also stores the platform
         * minimum in minBufferSize.
         */
        private AudioRecord createAudioRecord(Params params) {
            final int sliceBytes = AUDIO_BITS_PER_SAMPLE / Byte.SIZE
                    * params.getAudioChannelCount() * (params.getAudioSampleRate() / AUDIO_SPLITS_PER_SECOND);
            minBufferSize = AudioRecord.getMinBufferSize(params.getAudioSampleRate(), params.getAudioChannel(),
                    params.getAudioFormat());
            final int bufferSize = Math.max(minBufferSize * 2, sliceBytes);
            return new AudioRecord(params.getAudioSource(), params.getAudioSampleRate(), params.getAudioChannel(),
                    params.getAudioFormat(), bufferSize);
        }
    }

    
    /**
     * True from startRecord until stopRecord; all audio and video dispatch depends on it.
     */
    private boolean started;
    /**
     * When on, startRecord and setMicEnabled switch the source to VOICE_COMMUNICATION, and the
     * capture loop leaves the raw fast path.
     */
    private boolean micEnabled = false;
    /**
     * Set by enableEchoCancel and read only when startCapture attaches effects.
     */
    private boolean aecRequested = false;
    /**
     * This thread is started once per process and shared by every instance. Nothing quits it.
     */
    private static final HandlerThread audioPlayerThread = new HandlerThread("audio_player"); 
    static {
        audioPlayerThread.start();
    }
    
    /**
     * Plays monitored audio: the AudioTrack is built on the caller's thread and play() is posted
     * to the shared audio_player thread, while the capture loop writes the blocks.
     */
    private class AudioPlayHandler extends Handler implements Runnable {
        
        public AudioPlayHandler(Looper looper) {
            super(looper);
        }
        
        /**
         * Mono output at the params sample rate with twice the minimum buffer;
         * startAudioPlayThread calls this once per handler.
         */
        void startPlayback(Params params) {
            int bufferSize = AudioTrack.getMinBufferSize(params.getAudioSampleRate(), AudioFormat.CHANNEL_OUT_MONO, params.getAudioFormat());
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, params.getAudioSampleRate(), AudioFormat.CHANNEL_OUT_MONO, params.getAudioFormat(), bufferSize * 2, AudioTrack.MODE_STREAM);
            playStarted = true;
            post(this);
        }
        @Override
        public void run() {
            Log.d(TAG, "----play audio---start");
            audioTrack.play();
        }        
        
        /**
         * Does nothing unless startPlayback ran; a stop or release error is logged and the flag is
         * cleared anyway.
         */
        void stopPlayback() {
            if(playStarted) {
                removeCallbacksAndMessages(null);
                try {
                    audioTrack.stop();
                    audioTrack.release();
                    audioTrack = null;
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }               
                playStarted = false;
            }
        }
    }
    
    private OnCameraCallback cameraCallback;
    /**
     * Set by the first video frame while recording, or at startRecord for an audio-only stream;
     * after the first audio block, audio is dispatched only while it is true.
     */
    private boolean firstFrameAvailable;
    /**
     * Set by the first dispatched audio block or by markAudioRendering; video frames are sent only
     * once that has happened.
     */
    private boolean audioRenderReady;   
    private long videoPts;
    /**
     * Timestamp source shared by both tracks; reset at startRecord and given a start value by
     * setVideoPts.
     */
    private RecorderPts ptsTracker = new RecorderPts();
    private static final String TAG = "YfDeviceManager";
    private CameraKit cameraKit;
    private DeviceCallback dataCallback;
    private Context appContext;
    private Params params;
    /**
     * Last platform minimum reported for the capture configuration.
     */
    private int minBufferSize;
    
    private AudioTrack audioTrack;
    /**
     * True while output goes to the speaker. It is updated by the audio device manager's callback,
     * by headset broadcasts and by initAudioManager. When false, the capture loop mixes and plays
     * back differently, and processMainAudio buffers its input.
     */
    private boolean usingSpeakers = true;
    
    /**
     * Set by setMixAudio. When true, startRecord skips mic capture, and flushSecondaryAudio
     * dispatches leftover bytes.
     */
    private boolean mixAudioEnabled;
    
    
    /**
     * Working buffers of the capture loop, reassigned on every block.
     */
    private byte[] recordBuffer;
    private byte[] processedBuffer;
    private byte[] mixedBuffer;
    /**
     * Accumulator for one processor callback: the first ready mix item is copied in, later ones
     * are mixed into it, and it is set back to null after each pass.
     */
    private byte[] mixOutBuffer;
    
    private GLSurfaceView previewView;
    private AudioRecordHandler recordHandler;
    private HandlerThread audioSourceThread;    
    /**
     * Keeps the renderer in step with the camera: an open reconfigures it for the kit and current
     * params, and a close stops encoding.
     */
    private final CameraKit.CameraListener cameraListener = new CameraKit.CameraListener() {
        
        @Override
        public void onOpened(CameraKit kit, boolean newCamera) {
            effectRenderer.setEncodeState(newCamera, false, kit.isPreviewing());
            effectRenderer.setupCamera(kit, params);
            if (cameraCallback != null) {
                if (newCamera) {
                    cameraCallback.onCameraOpened();
                } else {
                    cameraCallback.onCameraChanged();
                }
            }
        }
        
        @Override
        public void onClosed() {
            // Encoding is stopped before the renderer's encode state is cleared.
            effectRenderer.setRecorderState(false);
            effectRenderer.setEncodeState(false, true, false);  
            if (cameraCallback != null) {
                cameraCallback.onCameraClosed();
            }
        }
        
        @Override
        public void onError(int error) {
            Log.d(TAG, "camera error:" + error);
        }
    };
    
    
    private PboRenderer effectRenderer;
    private boolean playStarted;
    private AudioPlayHandler playHandler;
    
    private boolean audioPlayEnabled;
    private boolean nsEnabled;
    
    /**
     * The processor always runs at this rate, independent of params.getAudioSampleRate().
     */
    private static final int AUDIO_SAMPLE_RATE = 48000;
    private static final int AUDIO_BITS_PER_SAMPLE = 16;
    /**
     * 100 splits per second makes one slice equal to 10 ms of audio.
     */
    private static final int AUDIO_SPLITS_PER_SECOND = 100;
    private static final int AUDIO_PROCESS_FRAME_SIZE = 480;
    private static final int AUDIO_RECORD_IN_BUFFER = AUDIO_PROCESS_FRAME_SIZE * 2;
    
    /**
     * Static pools shared by every instance. The capture loop treats a null from acquire as an
     * empty pool and allocates; buffers come back only through recycleLargeBuffer and
     * recycleSmallBuffer.
     */
    static final ObjectPools.ByteArrayPool<byte[]> largeBufferPool = new ObjectPools.ByteArrayPool<byte[]>(16); // 16 buffers
    static final ObjectPools.ByteArrayPool<byte[]> smallBufferPool = new ObjectPools.ByteArrayPool<byte[]>(8); // 8 buffers    
    
    int frameCountA = 0;
    int frameCountB = 0;
    byte[] pendingBuffer;
    /**
     * Queue of audio from outside the mic: writeSecondaryAudio and processMainAudio append to it,
     * the capture loop consumes it while mixing, and flushSecondaryAudio drains and clears it.
     */
    private AudioFrameBuffer secondaryAudioBuffer;
    /**
     * One buffer per remote input index, filled by processSecondaryAudio and read inside the
     * processor callback; copy-on-write lets the callback iterate while another thread adds items.
     */
    private List<AudioFrameBuffer> mixItems = new CopyOnWriteArrayList<AudioFrameBuffer>();
    private AudioFrameBuffer.AudioFrame mixCurrentFrame;
    /**
     * writeSecondaryAudio dispatches in chunks of 4096 bytes.
     */
    private final int mixChunkSize = 1024 * 4;
    /**
     * Counter passed to AudioFrameBuffer.init; it advances only when init returns true.
     */
    private int mixIndex;
    
    /**
     * Set by startAudioMix and cleared by stopAudioMix; the capture loop reads it on another
     * thread.
     */
    boolean audioMixing;
    private Audioproc audioProcessor;
    private boolean audioInitialized = false;
    private int modeHeadset = 1;
    private int modeBluetooth = 2;
    private int modeSpeakerPhone = 3;
    /**
     * Recreated whenever the requested audio mode changes; null only between stopRecord stopping
     * it and the next initAudioManager.
     */
    private AudioDeviceManager audioDeviceManager = null;
    /**
     * Makes onFirstVideoFrameSent fire once per recording.
     */
    private boolean firstVideoPending = true;
    /**
     * True until the first audio block is dispatched or markAudioRendering runs; while true, audio
     * passes even before any video frame.
     */
    private boolean audioWaitingFirst = true;
    
    /**
     * Maps broadcasts to usingSpeakers. A Bluetooth headset connect or a wired plug with state 1
     * means not using speakers; a disconnect, state 0 or the becoming-noisy broadcast means using
     * them. Other states leave the flag unchanged.
     */
    private BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) { 
            String action = intent.getAction();              
            if(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();   
                if ( BluetoothProfile.STATE_CONNECTED == adapter.getProfileConnectionState(BluetoothProfile.HEADSET) ) {
                    Log.d(TAG, "bluetooth headset is now connected");
                    usingSpeakers = false;
                } else if(adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_DISCONNECTED) {
                    Log.d(TAG, "bluetooth headset is now disconnected");                    
                    usingSpeakers = true;
                }
            } else if(Intent.ACTION_HEADSET_PLUG.equals(action)) {
                if(intent.hasExtra("state")) {
                    if(intent.getIntExtra("state", 0) == 0) {
                        Log.d(TAG, "headset is now disconnected");
                        usingSpeakers = true;
                    } else if (intent.getIntExtra("state", 0) == 1) {
                        Log.d(TAG, " headset is now connected");
                        usingSpeakers = false;
                    }
                }
            } else if(AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
                Log.d(TAG, "using speaker");
                usingSpeakers = true;
            }
        }
    };
    
    /**
     * Run by the audio device manager's callback; speakers count as in use whenever the speaker
     * phone is among the available devices.
     */
    private void refreshSpeakerState() {
        usingSpeakers = audioDeviceManager.getAvailableDevices().contains(AudioDeviceManager.AudioDevice.SPEAKER_PHONE);
        Log.d(TAG, "mUsingSpeakers:" + usingSpeakers);
    }
    
    /**
     * Takes the camera kit from the factory and starts the audio device manager in MODE_NORMAL, so
     * usingSpeakers is set before any recording.
     */
    public DeviceManager(Context context, DeviceCallback cb) {
        dataCallback =cb;
        appContext = context;
        secondaryAudioBuffer = new AudioFrameBuffer();
        cameraKit = CameraFactory.getCameraKit();
        initAudioManager(AudioManager.MODE_NORMAL);            
    }


    /**
     * Creates the PboRenderer that filters, effects, frame callbacks and picture saving use, and
     * registers the camera listener. The view renders only on request, and one request is made at
     * once.
     */
    public void setPreviewView(GLSurfaceView view) {
        previewView = view;
        previewView.setEGLContextClientVersion(2);
        effectRenderer = new PboRenderer(this);
        previewView.setRenderer(effectRenderer);
        previewView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        previewView.requestRender();
        effectRenderer.setSurfaceView(previewView);
        cameraKit.setCameraListener(cameraListener);
    }
    
    public void setCameraCallback(OnCameraCallback callback) {
        cameraCallback = callback;
    }
    
    /**
     * Registers a per-preview-frame callback with the current params; the frame size is read from
     * the kit on each frame.
     */
    public void startFrameCallback() {
        if (cameraKit != null) {
            cameraKit.setFrameCallback(new CameraKit.CameraFrameCallback() {
                
                @Override
                public void onPreviewFrame(byte[] buffer, Camera camera) {
                    if (cameraCallback != null) {
                        cameraCallback.onCameraFrameCallback(buffer, cameraKit.getFrameSize()[0], cameraKit.getFrameSize()[1]);
                    }
                }
            }, params);
        }
    }

    public void pushExternalFrame(byte[] data) {
        if (cameraKit != null) {
            cameraKit.addCallbackBuffer(data);
        }
    }

    /**
     * Requires setPreviewView first, since effectRenderer is created there.
     */
    public void addDrawFrameCallback(OnDrawFrameCallback callback) {
        effectRenderer.setDrawFrameCallback(callback);
    }

    /**
     * Replaces the device manager only when none exists or the mode differs, so repeated calls
     * with the same mode keep the running one. A replaced manager is stopped first, and
     * usingSpeakers is refreshed from the new one's devices.
     */
    private void initAudioManager( int audioMode) {
        if (audioDeviceManager == null || audioMode != audioDeviceManager.getAudioMode() ) {
          if(audioDeviceManager != null) {
              audioDeviceManager.stop();
          }
          audioDeviceManager = AudioDeviceManager.create( appContext, new Runnable() {
            public void run() { refreshSpeakerState(); }} );		  	  	
          Log.d(TAG, "Initializing the audio manager...");
          audioDeviceManager.start(audioMode);
    	  usingSpeakers = audioDeviceManager.getAvailableDevices().contains(AudioDeviceManager.AudioDevice.SPEAKER_PHONE);
      }
    }
    
    /**
     * Returns false when there is no camera kit for a stream that needs video, or when mic capture
     * was needed and did not start. In the second case, encoding is still enabled and started is
     * still set.
     */
    public boolean startRecord(Params p) {
        params = p;
        pendingBuffer = null;
        frameCountA = 0;
        frameCountB = 0;
        boolean isSuccess = true;
        // An audio-only stream may start without a camera.
        if (cameraKit != null || params.getStreamType() == Constants.STREAM_TYPE_AUDIO_ONLY) {
            Log.d(TAG, "startRecord:" + usingSpeakers);
            ptsTracker.reset();
            // A video-only stream, or enabled audio mixing, skips mic capture. In the mixing case,
            // audio arrives through writeSecondaryAudio.
            if (params.getStreamType() != Constants.STREAM_TYPE_VIDEO_ONLY && !mixAudioEnabled) {
                //录制mic音频时重置audioSource
                if(micEnabled) {
                    params.setAudioSource(AudioSource.VOICE_COMMUNICATION);
                }
                startAudioRecordThread();
                isSuccess = recordHandler != null;
            }            
            setEncodingEnabled(true);  
            // For an audio-only stream there is no video to wait for, so audio is allowed through
            // at once.
            firstFrameAvailable = params.getStreamType() == Constants.STREAM_TYPE_AUDIO_ONLY;
            audioRenderReady = false;
            audioWaitingFirst = true;
            firstVideoPending = true;
            // Reapplies the mic state now that params are set. With the mic on, the source already
            // matches; with it off, a params source other than DEFAULT makes the running recorder
            // restart with DEFAULT.
            setMicEnabled(micEnabled);
            started = true;
        } else {
            Log.w(TAG, "can't start record, camera is not init.");
            isSuccess = false;
        }
        return isSuccess;
    }

    /**
     * Reuses an existing audio_source thread or starts one; the handler is created on its looper,
     * and capture starts on the caller's thread.
     */
    public void startAudioRecordThread() {        
        if(recordHandler == null) {
            if(audioSourceThread == null) {
                audioSourceThread = new HandlerThread("audio_source");
                audioSourceThread.start();
            }
            recordHandler = new AudioRecordHandler(audioSourceThread.getLooper());            
            recordHandler.startCapture(params);
            // A capture that did not start leaves no handler, so the next call tries again.
            if(!recordHandler.capturing) {
                recordHandler = null;
            }
        }
    }
    
    /**
     * Uses the process-wide audio_player thread and the current params; does nothing while a play
     * handler exists.
     */
    public void startAudioPlayThread() {
        if (playHandler == null) {
            playHandler = new AudioPlayHandler(audioPlayerThread.getLooper());
            playHandler.startPlayback(params);
        }
    }    

    /**
     * Returns false only when the camera kit rejects the new params; on success while recording,
     * encoding is re-enabled through continueRecord, whose result is not used.
     */
    public boolean switchParams(boolean record, Params newParams) {
        if (cameraKit.switchParams(newParams)) {            
            if(record) {
                continueRecord();
            }                     
        } else {
            return false;
        }
        return true;
    }

    public void setFrontCamera(boolean front) {
        if (cameraKit != null) {
            cameraKit.setFrontCamera(front);
        }
    }

    public boolean isPreviewing() {
        return cameraKit != null && cameraKit.isPreviewing();
    }

    /**
     * Only the renderer gets the new params; the stored params and the camera are unchanged.
     */
    public void resetParams(Params p) {
        if(effectRenderer != null) {
            Log.d(TAG, "reset params:" + p.getFrameBitRate());
            effectRenderer.updateParams(p);
        }
    }

    public void stopRecord() {
        // The device manager is stopped and set to null. When the branch below runs, stopAudioMix
        // builds a new one at once in MODE_NORMAL.
        if(audioDeviceManager != null) {
            audioDeviceManager.stop();
            audioDeviceManager = null;
        }
        // The stop sequence runs only when a camera is open or the stream is audio-only. With
        // playback on, the recorder keeps running so monitoring continues.
        if ((cameraKit != null && !cameraKit.isClosed()) || (params != null && params.getStreamType() == Constants.STREAM_TYPE_AUDIO_ONLY)) {
            stopAudioMix();
            setEncodingEnabled(false);            
            if(!audioPlayEnabled) {
                stopAudioRecorder();
            }
            started = false; 
            firstFrameAvailable = false;
            ptsTracker.logStats();
        } else {
            Log.d(TAG, "camera is not open, no need stop record.");
        }

    }
        
    private void setEncodingEnabled(boolean enable) {
        if(effectRenderer != null) {
            effectRenderer.setRecorderState(enable);
        }
    }

    /**
     * Quits the capture thread after stopping capture, so a later start creates a new audio_source
     * thread; on API 18 and above, quitSafely lets messages already due run first.
     */
    private void stopAudioRecorder() {
        Log.d(TAG, "stop audio recorder");
        if (null != recordHandler) {
            recordHandler.stopCapture();   
            recordHandler = null;
        }
        if(audioSourceThread != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                audioSourceThread.quitSafely();
            } else {
                audioSourceThread.quit();
            }              
            audioSourceThread = null;   
        }
    }
    
    private void stopAudioPlay() {
        Log.d(TAG, "stop audio play");
        if(playHandler != null) {
            playHandler.stopPlayback();   
            playHandler = null;
        }
    }

    /**
     * Returns the static capability flag whether or not a renderer exists to take the filter.
     */
    public boolean setFilter(BaseFilter filter) {
        if(effectRenderer != null) {
            effectRenderer.addFilter(filter);
        }
        return DeviceCapabilities.filterSupported;
    }
    
    /**
     * Removes the renderer's filter for effectType and always returns true.
     */
    public boolean setEffectType(int effectType) {
        if(effectRenderer != null) {
            effectRenderer.removeFilter(effectType);
        }
        return true;
    }

    public void clearEffect() {
        if(effectRenderer != null) {
            effectRenderer.onReset();
        }
    }

    /**
     * Re-enables encoding after a pause; fails when there is no camera kit or startRecord has not
     * run since the last stopRecord.
     */
    public boolean continueRecord() {
        boolean isSuccess = true;
        Log.d(TAG, "continueRecord.!!!");
        if(cameraKit == null) {
            Log.w(TAG, "can't continue record, camera is not init.");
            isSuccess = false;
            
        } else if( !started) {
            Log.w(TAG, "state error.");
            isSuccess = false;
        } else {            
            setEncodingEnabled(true);
        }
        return isSuccess;
    }

    /**
     * stopRecord ends encoding and mixing first; then playback and capture are stopped, the camera
     * is closed and the renderer released.
     */
    public void release() {
        stopRecord();
        // stopRecord keeps playback and its recorder running; nothing is left running after release.
        stopAudioPlay();
        stopAudioRecorder();
        closeCamera();
        if(effectRenderer != null) {
            effectRenderer.release();
        }
    }

    public boolean isRecording() {
        return started;
    }

    public int getPreviewWidth() {
        return cameraKit != null ? cameraKit.getPreviewWidth() : 0;
    }

    public int getPreviewHeight() {
        return cameraKit != null ? cameraKit.getPreviewHeight() : 0;
    }

    /**
     * These camera accessors call cameraKit directly, unlike the getters above that return
     * defaults when it is null.
     */
    public boolean isFrontCamera() {
        return cameraKit.isFrontCamera();
    }

    public boolean isFlashSupported() {
        return cameraKit.isFlashSupported();
    }

    public boolean setAutoFocus(boolean enable) {
        return cameraKit.setAutoFocus(enable);
    }

    public boolean isInitialized() {
        return cameraKit.isInitialized();
    }

    public boolean setFocusArea(Rect rect) {
        return cameraKit.setFocusArea(rect);
    }

    public boolean setExposure(int exposureCompensation) {
        return cameraKit.setExposure(exposureCompensation);
    }

    public boolean setZoom(int zoom) {
        return cameraKit.setZoom(zoom);
    }

    public int[] getPreviewSize() {
        return cameraKit.getPreviewSize();
    }

    public boolean isFlashOn() {
        return cameraKit.isFlashOn();
    }

    public boolean setFlash(boolean on) {
        return cameraKit.setFlash(on);
    }

    public int[] getExposureCompensationRange() {
        return cameraKit.getExposureCompensationRange();
    }

    public int getMaxZoom() {
        return cameraKit.getMaxZoom();
    }

    public int getZoom() {
        return cameraKit.getZoom();
    }

    public void pauseRender() {
        if(effectRenderer != null) {
            effectRenderer.initBuffers();
        }        
    }

    /**
     * Stores the params for later audio setup even when the camera kit rejects them.
     */
    public boolean applyParams(Params p) {
        this.params = p;
        return cameraKit.applyParams(p);       
    }
    
    /**
     * audioMixing must be set before the source reset, because it decides whether the capture loop
     * mixes and dispatches to the second track.
     */
    public void startAudioMix() {
        audioMixing = true;
        // Switching to in-communication mode and then to VOICE_COMMUNICATION restarts capture only
        // if it is running with another source.
        initAudioManager(AudioManager.MODE_IN_COMMUNICATION);
        resetAudioSource(AudioSource.VOICE_COMMUNICATION);
        initSecondaryBuffer(secondaryAudioBuffer);
    }
    
    /**
     * Reverses startAudioMix: normal mode, DEFAULT source, then mic off. setMicEnabled(false) also
     * flushes the secondary buffer unless playback is on, and its own source reset finds DEFAULT
     * already set.
     */
    public void stopAudioMix() {
        initAudioManager(AudioManager.MODE_NORMAL);
        resetAudioSource(AudioSource.DEFAULT);
        setMicEnabled(false);
        audioMixing = false;
    }
    
    /**
     * Restarts capture only when it is running and the source differs. For example, switching
     * DEFAULT to VOICE_COMMUNICATION stops the recorder, quits the thread, stores the new source
     * and starts a fresh thread; with no capture running, params keep the old source.
     */
    private void resetAudioSource(int audioSource) {
        if(params != null && params.getAudioSource() != audioSource && recordHandler != null) {
            Log.d(TAG, "reset audio recorder:" + params.getAudioSource());
            stopAudioRecorder();
            params.setAudioSource(audioSource);
            startAudioRecordThread();            
        }
    }
    
    
    private void initSecondaryBuffer(AudioFrameBuffer buffer) {
        if(buffer.init(mixIndex)) {
            mixIndex ++;
        }
    }
    
    /**
     * Drains only when external mix audio is enabled, so leftover bytes still reach the callback;
     * the buffer is cleared in every case.
     */
    private void flushSecondaryAudio(){
        Log.d(TAG, "stopSecondAudioThread,enable mix audio:" + mixAudioEnabled);
        if(mixAudioEnabled) {
            byte[] rest = secondaryAudioBuffer.drain();
            if(rest != null && rest.length > 0) {
                dispatchAudioData(rest, rest.length);
                Log.e(TAG, "clear rest data:" + rest.length);
            }
        }
        secondaryAudioBuffer.clear();
    }
    
    /**
     * Runs on the caller's thread and raises its priority if needed. The processor gets length /
     * 2, so 960 bytes become 480, matching AUDIO_PROCESS_FRAME_SIZE. Holding the lock keeps a
     * processor from being released during the call.
     */
    public synchronized void processMainAudio(byte[] buffer, int length) {
        if (Process.getThreadPriority(Process.myTid()) != Process.THREAD_PRIORITY_URGENT_AUDIO) {
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        }
        if (audioMixing || micEnabled || audioPlayEnabled) {
            if (audioProcessor != null) {
                audioProcessor.process(null, buffer, null, 0, 0, 0, length / 2, new int[1]);
            }
        }
        // On a headset, the same block is queued for mixing into the mic path.
        if (!usingSpeakers) {
            secondaryAudioBuffer.write(buffer, length);
        }
    }
    
    /**
     * Holds the same lock as processor replacement. Input is ignored unless a processor exists and
     * mixing, mic or playback is on.
     */
    public synchronized void processSecondaryAudio(final byte[] buffer, final int length, final int index) {        
        if (audioProcessor != null && (audioMixing || micEnabled || audioPlayEnabled)) {
            if (Process.getThreadPriority(Process.myTid()) != Process.THREAD_PRIORITY_URGENT_AUDIO) {
                Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            }                    

            // Input for a known index is appended to its buffer. A new index gets a fresh buffer,
            // with empty buffers filling any gap; for example, with one item and index 3, empties
            // land at 1 and 2 and the new item at 3, giving four.
            if(mixItems.size() > index) {
                mixItems.get(index).write(buffer, length);
            } else {
                AudioFrameBuffer item = new AudioFrameBuffer();
                initSecondaryBuffer(item);
                item.write(buffer, length);
                // Indexes not seen yet below this one get an empty buffer each.
                while(mixItems.size() < index) {
                    mixItems.add(new AudioFrameBuffer());
                }
                mixItems.add(index, item);
            }
            
            // The callback is installed only while the processor reports no callback mode, so a
            // rebuilt processor gets a new one on the next call. It keeps the length of the call
            // that installed it, and every later pass mixes in steps of that size.
            if (!audioProcessor.isCallbackMode()) {
                audioProcessor.setRemoteAudioInputWithCallback(new Audioproc.AudioProcessCallback() {                    
                    @Override
                    public void onProcessAudio() {
                        for(AudioFrameBuffer item : mixItems) {                            
                            Log.d(TAG, "mix audio:" + item);
                            // Only items holding more than one step contribute; with length 960,
                            // an item holding 500 bytes is skipped this pass and waits.
                            if(item.size() > length) {
                                mixCurrentFrame = item.lockFrame();
                                if (mixOutBuffer == null) {
                                    mixOutBuffer = new byte[length];
                                    System.arraycopy(mixCurrentFrame.data, 0, mixOutBuffer, 0, length);                                                
                                } else {
                                    RecorderJni.MixPcm(mixOutBuffer, mixCurrentFrame.data, 0, mixOutBuffer);
                                }                                
                                item.unlockFrame();
                                item.consume(length);
                            }                            
                        }                        
                        // Runs on the processor's own tick, which its release waits for; taking
                        // this lock here too would deadlock with a release made under it.
                        if(audioProcessor != null && mixOutBuffer != null) {
                            audioProcessor.process(null, mixOutBuffer, null, 0, 0, 0, length / 2, new int[1]);
                        }
                        // Cleared so the next pass starts from a fresh copy.
                        mixOutBuffer = null;                        
                    }
                });
            }
        }
    }
    
    public void setMixAudio(boolean enable, MixAudioInfo info) {        
        mixAudioEnabled = enable;       
        // Only enabling touches the secondary buffer.
        if (mixAudioEnabled) {            
            initSecondaryBuffer(secondaryAudioBuffer);
        } 
    }
    
    /**
     * Everything above one 4096-byte chunk is sent on in whole chunks, and the loop relies on read
     * removing the chunk it returns. For example, 10000 buffered bytes give two chunks and leave
     * 1808; exactly 4096 bytes stay buffered until more arrive.
     */
    public void writeSecondaryAudio(byte[] buffer, int length) {
        secondaryAudioBuffer.write(buffer, length);
        while (secondaryAudioBuffer.size() > mixChunkSize) {                   
            dispatchAudioData(secondaryAudioBuffer.read(mixChunkSize, true), mixChunkSize);
        }
    }

    public boolean setCameraOption(int option) {
        return cameraKit.setCameraOption(option);
    }

    public boolean closeCamera() {
        return cameraKit != null && cameraKit.close();
    }

    public boolean isPreviewReady() {
        return cameraKit != null && cameraKit.isPreviewReady();
    }

    /**
     * Return path for raw and mixed blocks that the capture loop handed out.
     */
    public void recycleLargeBuffer(byte[] buffer) {
        largeBufferPool.release(buffer);
    }
    
    /**
     * Return path for processed mic blocks.
     */
    public void recycleSmallBuffer(byte[] buffer) {
        smallBufferPool.release(buffer);
    }
    
    /**
     * Starts or stops monitoring only when neither mic nor mixing is on, and stores the flag in
     * every case. Stopping keeps the recorder while recording and flushes leftover secondary
     * audio.
     */
    public void enableAudioPlay(boolean enable) {
        Log.d(TAG, "enableAudioPlay: " + enable + "," + usingSpeakers);
        if(!micEnabled && !audioMixing) {
            if(enable) {
                startAudioPlayThread();
                startAudioRecordThread();
                initSecondaryBuffer(secondaryAudioBuffer);                
            } else {
                stopAudioPlay();
                if(!isRecording()) {
                    stopAudioRecorder();
                }
                flushSecondaryAudio();                
            }
        }
        audioPlayEnabled = enable;            
    }

    
    public boolean isMicEnabled() {
        return micEnabled;
    }
    
    /**
     * Only stores the request, so a running recorder is unaffected until the next startCapture;
     * returns whether the device supports echo cancelling.
     */
    public boolean enableEchoCancel(boolean enable) {
        aecRequested = enable;
        return DeviceCapabilities.isAudioEffectSupported() && DeviceCapabilities.isAecAvailable();
    }
    
    /**
     * With playback on, the audio mode and secondary buffer are left alone; without params, only
     * the flag changes.
     */
    public void setMicEnabled(boolean enabled) {
        micEnabled = enabled;
        if(params != null) {            
            if(!audioPlayEnabled) {
                if(enabled) {                    
                    initAudioManager(AudioManager.MODE_IN_COMMUNICATION);
                    initSecondaryBuffer(secondaryAudioBuffer);
                } else {
                    flushSecondaryAudio();
                }
            }
            // The source is reset in both cases, which restarts a running recorder when the source
            // changes.
            resetAudioSource(enabled ? AudioSource.VOICE_COMMUNICATION : AudioSource.DEFAULT);           
        }              
    }
    
    
    /**
     * Returns the pts used, or 0 when the block was held back. initDurations runs for every
     * non-null block even when nothing is dispatched. While recording, the first block always
     * passes; later ones need a video frame first, except for audio-only streams.
     */
    long dispatchAudioData(byte[] buffer, int length) {
        long pts = 0;
        if (buffer != null) {
            RecorderPts.initDurations(length);
            if (started && (firstFrameAvailable || audioWaitingFirst)) {
                audioRenderReady = true;
                audioWaitingFirst = false;
                pts = ptsTracker.getAudioPts();
                dataCallback.onAudioOrigData(buffer, length, pts);
            }
        }
        return pts;
    }
    
    /**
     * Clears the wait for first audio, so video frames are sent even when no audio has been
     * dispatched.
     */
    public void markAudioRendering() {
        Log.d(TAG, "notify input audio start rendering");
        audioRenderReady = true;
        audioWaitingFirst = false;
    }

    public final void setVideoPtsSource(VideoPtsSource videoPtsSource) {
        ptsTracker.setVideoPtsSource(videoPtsSource);
    }

    public final void setAudioPtsSource(AudioPtsSource audioPtsSource) {
        ptsTracker.setAudioPtsSource(audioPtsSource);
    }
    
    /**
     * 谨慎调用，仅在获得音频时调用
     */
    void dispatchSecondAudio(byte[] data, int length, long pts) {
        // Dropped when not recording; pts comes from the main dispatch and is 0 if that was held
        // back.
        if(started) {
            dataCallback.onSecondAudioData(data, length, pts);
        }
    }
    
    /**
     * The first frame of a recording is announced even if it cannot be sent yet, which also opens
     * the gate for later audio. Frames are sent only after audio has started or markAudioRendering
     * ran, with a pts from ptsTracker, and the first sent frame is announced once more with that
     * pts.
     */
    private void onVideoFrame(byte[] rgb, int w, int h, int size, long pts) {
        if(started) {
            if(!firstFrameAvailable) {
                firstFrameAvailable = true;
                Log.d(TAG, "onFirstVideoFrameAvailable");
                dataCallback.onFirstVideoFrameAvailable();
            }            
            if(!audioWaitingFirst || audioRenderReady) {
                videoPts = ptsTracker.getVideoPts();          
                dataCallback.onVideoOrigData(rgb, w, h, size, videoPts);
                if(firstVideoPending) {
                    firstVideoPending = false;
                    dataCallback.onFirstVideoFrameSent(videoPts);
                }                
            }
        }
    }

    @Override
    public void onTimestamp(long tsInNanos) {
        // Forwarded whether or not recording has started.
        dataCallback.onSurfaceFrameAvailable(tsInNanos);
    }

    @Override
    public void onEncodedFrame(byte[] rgb, int w, int h, long pts) {
        // The frame size passed on is the array length.
        onVideoFrame(rgb, w, h, rgb.length, pts);        
    }
    
    public long getVideoPts() {
        return videoPts;
    }
    
    public void setVideoPts(long pts) {
        // getVideoPts returns this value until the next sent frame overwrites it.
        videoPts = pts;
        ptsTracker.setStartPts(pts);
    }
    
    public void savePicture(File file, YfEncoderKit.OnPictureSaveListener listener, Context context) {
        // Does nothing without a preview view; the save runs through the renderer's bitmap
        // capture.
        if (effectRenderer != null) {
            effectRenderer.captureBitmap(new PictureSaveTask(file, listener, context));
        }
    }
    
    /**
     * Returns -1 when no processor exists; holding the lock keeps the processor from being
     * released during the call.
     */
    public synchronized int setAudioProcOption(int option, int value) {
        if(audioProcessor != null) {
            return audioProcessor.setOption(option, value);
        }
        return -1;
    }
    
    /**
     * Default delay in ms given to the processor when it is built.
     */
    private int audioDelayMs = 150;
    /**
     * Starts true so the first processed block builds the processor; setAudioDelay sets it again
     * to force a rebuild.
     */
    private boolean delayAdjusted = true;
    
    /**
     * Takes effect on the capture loop's next processed block, which rebuilds the processor with
     * the new delay; blocks on the raw fast path are unaffected.
     */
    public void setAudioDelay(int delayMs) {
        audioDelayMs = delayMs;
        delayAdjusted = true;
        Log.d(TAG, "auto adjust delay:" + audioDelayMs);
    }
    
}

/*
 * Drives segmented video recording on top of YfEncoderKit and post-processes the result through
 * YfMediaKit. Each startRecord opens a new segment file and pauseRecord stops it. The encoder's
 * info events, received through the RecordMonitor methods, record the start time, segment
 * durations and music positions. finishRecord starts a chain that advances on completion ids:
 * merge the segments, optionally reverse, transcode the chosen audio, then mux audio onto video
 * and report the mux file through VodKitMonitor.onFinish. The callback that onResume builds posts
 * these completions to the UI thread and casts the context to Activity for that.
 */
package com.dravilix.encoder.widget;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.dravilix.encoder.entity.YfVideo;
import com.dravilix.encoder.utils.FileUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;

public class YfVodKit implements RecordMonitor {
    private static final String TAG = "Yf_VodKit";
    /**
     * Ids passed to YfMediaKit and matched back in onResume's switch to route each completion to
     * its handler.
     */
    private final int MERGE_INDEX = 10086;
    private final int REVERSE_INDEX = 10088;
    private final int MUX_INDEX = 10000;
    private final int SPLIT_INDEX = 10010;
    private final int TRANSCODE_INDEX = 11111;

    public static final int INFO_TRANSFORM_START = 2400;
    public static final int INFO_MERGE_START = 2401;
    public static final int INFO_MUX_START = 2402;
    public static final int INFO_REVERSE_START = 2403;
    public static final int INFO_SPLIT_START = 2404;

    public static final int INFO_TRANSFORM_END = 2500;
    public static final int INFO_MERGE_END = 2501;
    public static final int INFO_MUX_END = 2502;
    public static final int INFO_REVERSE_END = 2503;
    public static final int INFO_SPLIT_END = 2504;
    
    public static final int ERROR_TRANSFORM_FAILED = 2100;
    public static final int ERROR_MERGE_FAILED = 2101;
    public static final int ERROR_MUX_FAILED = 2102;
    public static final int ERROR_REVERSE_FAILED = 2103;
    public static final int ERROR_SPLIT_FAILED = 2104;

    private long mMergeStartTime;
    private long mMuxStartTime;
    private long mSplitStartTime;
    private long mTranscodeMediaStartTime;

    /**
     * Segments in recording order; each new entry starts with duration 0, updateTotalTime fills in
     * the last one, and deleteSegment removes only from the end.
     */
    private LinkedList<YfVideo> mRecordSegments = new LinkedList<>();
    private float mSpeed;

    private VodKitMonitor mMonitor;

    public YfVodKit(Context context, String path, int width, int height, int
            encoderType, int frameRate, boolean hardwareEncoder, int
            faceBeauty, int videoBitrate, VodKitMonitor monitor) {
        mMonitor = monitor;
        mBitrate = videoBitrate;
        mContext = context;
        mYfEncoderKit = new YfEncoderKit(context, path, width, height,
                width, height, hardwareEncoder, frameRate);

        mCacheDir = mYfEncoderKit.getVodDirectory();
        Log.d(TAG, "video save dir:" +  mCacheDir);
        // Output paths are derived once here from the creation time; every later merge, reverse,
        // mux and split of this instance reuses them.
        initOutputPaths();
    }

    private void initOutputPaths() {
        // All outputs share one prefix, e.g. <cacheDir>/<MM_dd_HH_mm_ss>_mux.mp4; mMergeDestPath
        // keeps the merge target while mMergedPath may later point at a single segment instead.
        String prefix = mCacheDir + "/" + getFormatTime();
        mMuxPath = prefix + "_mux.mp4";
        mMergedPath = mMergeDestPath = prefix + "_merge.mp4";
        mReversePath = prefix + "_reverse.mp4";
        mSplitPath = prefix + "_split.mp4";
    }

    public void openCamera(GLSurfaceView glSurfaceView) {
        mYfEncoderKit.setRecordMonitor(this).openCamera(glSurfaceView);
    }

    private void setYfEncoderKit(YfEncoderKit kit) {
        mYfEncoderKit = kit;
    }

    public final YfEncoderKit getYfEncoderKit() {
        return mYfEncoderKit;
    }

    public void setInputPlayer(final InputPlayerInterface player) {
        // A non-null player means the recorded audio is replaced: maybeConfigEncoderKit then
        // records video only, timed by the player.
        mReplaceAudio = player != null;
        mInputPlayer = player;
    }

    public void setAudioSource(String audioPath) {
        mAudioPath = audioPath;
        File pathFile = new File(mCacheDir);
        if (!pathFile.exists()) {
            pathFile.mkdirs();
        }
        // Names the transcoded copy after the source's base name, e.g. music/song.mp3 becomes
        // <cacheDir>/song.mp4. The path needs a dot after its last slash, otherwise substring gets
        // an end index of -1 and throws.
        mTranscodedAudioPath = mCacheDir + "/" + mAudioPath.substring(mAudioPath.lastIndexOf("/") + 1, mAudioPath.lastIndexOf(".")) + ".mp4";
    }

    public void enableReverseVideo(boolean enable) {
        Log.d(TAG, "enableReverseVideo: " + enable);
        mReverseVideo = enable;
    }

    public void startRecord(float speed) {
        maybeConfigEncoderKit();

        mYfEncoderKit.changeMode(YfEncoderKit.MODE_VOD, mBitrate);
        mYfEncoderKit.setIFrameInternal(0.033333335f);

        // 快放提高帧率，慢放降低帧率
        if(speed > 1F) {
            mYfEncoderKit.setFrameRate(30);
        } else if(speed < 1F) {
            mYfEncoderKit.setFrameRate(15);
        }

        // A speed of exactly 1 leaves the frame rate unchanged. The save name is the new segment's
        // file name without directory or extension.
        mYfEncoderKit.setVodSaveName(createNewSegment());
        mYfEncoderKit.startRecord();
    }

    private boolean mConfigYfEncoderKit = true;

    private void maybeConfigEncoderKit() {
        if (mConfigYfEncoderKit) {
            if (mReplaceAudio) {
                mYfEncoderKit.setStreamType(YfEncoderKit.STREAM_TYPE_VIDEO_ONLY);
                mYfEncoderKit.setVideoPtsSource(new VideoPtsSource() {
                    @Override
                    public int getContinuityCheck() {
                        return 2;
                    }

                    @Override
                    public long getVideoPts() {
                        // The player position is scaled by 1000, the same factor deleteSegment
                        // uses when it resets the encoder PTS from a stored music position.
                        return mInputPlayer.getCurrentPosition() * 1000;
                    }
                });
            }
            // Cleared even without a player, so a player set after the first startRecord is never
            // wired in; setInputPlayer has to come first.
            mConfigYfEncoderKit = false;
        }
    }

    public void pauseRecord() {
        if (mInputPlayer != null) {
            mInputPlayer.pause();
        }
        // The encoder is stopped only while it is recording, so a second pause only pauses the
        // player again.
        if (mYfEncoderKit != null && mYfEncoderKit.isRecording()) {
            mYfEncoderKit.stopRecord();
        }
    }

    public void finishRecord() {
        pauseRecord();
        // Created here when onResume has not created one; it is then built with whatever
        // mMediaCallback currently holds.
        if (mYfMediaKit == null) {
            mYfMediaKit = new YfMediaKit(mMediaCallback);
        }
        mMergeStartTime = System.currentTimeMillis();
        // A single segment skips the native merge. The segment file itself becomes the merged path
        // and the pipeline continues synchronously; more segments merge into the merge file. With
        // zero segments nothing happens and no callback fires.
        if (mRecordSegments.size() == 1) {
            mMergedPath = mRecordSegments.getFirst().getPath();
            onMergeFinish(YfMediaKit.RESULT_SUCCESS);
        } else if (mRecordSegments.size() > 1) {
            mMergedPath = mMergeDestPath;
            mYfMediaKit.mergeMedia(mRecordSegments, mMergedPath, 0, MERGE_INDEX);
        }
    }

    private void onMergeFinish(int result) {
        Log.d(TAG, "合并视频耗时: " + (System.currentTimeMillis() - mMergeStartTime) );
        Log.d(TAG, "onMergeFinish: " + result);
        if (result == YfMediaKit.RESULT_SUCCESS) {
            if (mReverseVideo) {
                startReverseVideo();
            } else {
                // A transcode still in flight calls onTransCodeFinish itself when it ends, and
                // that muxes the merged file, so this returns early and INFO_MERGE_END is not sent
                // on this path.
                if (transforming) {
                    Log.d(TAG, "transforming: " + transforming);
                    return;
                }
                // transformSuccess is true once a transcode has finished or the transcoded file
                // already existed, so the chain jumps straight to the mux step.
                if (transformSuccess) {
                    onTransCodeFinish(YfMediaKit.RESULT_SUCCESS);
                } else {
                    startTransformMusic();
                }
            }
            mMonitor.onInfo(INFO_MERGE_END, 0, 0, null);
        } else {
            mMonitor.onError(ERROR_MERGE_FAILED);
        }
    }

    private void startReverseVideo() {
        // The input is the merged file, which is either the native merge output or the single
        // recorded segment.
        mYfMediaKit.reverseMedia(mMergedPath, mReversePath, REVERSE_INDEX);
        mMonitor.onInfo(INFO_REVERSE_START, 0, 0, null);
        Log.d(TAG, "reverseMedia: " +  mMergedPath + "," + mReversePath);
    }

    private void onReverseFinish(int result) {
        if (result == YfMediaKit.RESULT_SUCCESS) {
            // Same handoff as in onMergeFinish: the in-flight transcode muxes when it ends and
            // then picks the reversed file.
            if (transforming) {
                return;
            }
            if (transformSuccess) {
                onTransCodeFinish(YfMediaKit.RESULT_SUCCESS);
            } else {
                startTransformMusic();
            }
            mMonitor.onInfo(INFO_REVERSE_END, 0,0, null);
        } else {
            mMonitor.onError(ERROR_REVERSE_FAILED);
        }
    }

    /**
     * transforming is true only between starting a transcode and its completion; transformSuccess
     * means the audio file for muxing is settled.
     */
    private boolean transforming;
    private boolean transformSuccess;
    private String mAudioPath;
    private String mTranscodedAudioPath;
    private void startTransformMusic() {
        // An existing target counts as done without any callback. onResume calls this as well, and
        // the File is built from mTranscodedAudioPath, so setAudioSource has to run first.
        if (new File(mTranscodedAudioPath).exists()) {
            transformSuccess = true;
        } else {
            transforming = true;
            transformSuccess = false;
            mTranscodeMediaStartTime = System.currentTimeMillis();
            mYfMediaKit.transcodeMedia(mAudioPath, mTranscodedAudioPath, TRANSCODE_INDEX);
            mMonitor.onInfo(INFO_TRANSFORM_START, 0,0, null);
            Log.d(TAG, "startTransformMusic: " + mAudioPath);
        }
    }

    private void onTransCodeFinish(int result) {
        Log.d(TAG, "转码音乐耗时: " +  (System.currentTimeMillis() - mTranscodeMediaStartTime) );
        Log.d(TAG, "onTransCodeFinish: " + result);
        transforming = false;
        // A failed transcode still ends in a mux: the error is reported, the original audio file
        // is used instead, and transformSuccess is set either way.
        if (result != YfMediaKit.RESULT_SUCCESS) {
            mMonitor.onError(ERROR_TRANSFORM_FAILED);
            mTranscodedAudioPath = mAudioPath;
        }
        transformSuccess = true;
        // The reversed file wins when reversing is on and it exists on disk.
        if (mReverseVideo && new File(mReversePath).exists()) {
            mMuxStartTime = System.currentTimeMillis();
            mYfMediaKit.muxMedia(mTranscodedAudioPath, mReversePath, mMuxPath, mSelectStartTime/1000.0, MUX_INDEX);
        } else if (new File(mMergedPath).exists()) {
            mMuxStartTime = System.currentTimeMillis();
            mYfMediaKit.muxMedia(mTranscodedAudioPath, mMergedPath, mMuxPath, mSelectStartTime/1000.0, MUX_INDEX);
        }

        mMonitor.onInfo(INFO_TRANSFORM_END, 0, 0, null);
        // Sent even when no mux was started above.
        mMonitor.onInfo(INFO_MUX_START, 0, 0, null);
    }

    private void onMuxFinish(int result){
        Log.d(TAG, "合并音视频耗时: " + (System.currentTimeMillis() - mMuxStartTime));
        if (result == YfMediaKit.RESULT_SUCCESS) {
            mMonitor.onInfo(INFO_MUX_END, 0, 0, null);
            // The reported output is the fixed mux path chosen in initOutputPaths.
            mMonitor.onFinish(mMuxPath);
        } else {
            mMonitor.onError(ERROR_MUX_FAILED);
        }
    }

    private void onSplitFinish(int result){
        Log.d(TAG, "onSplitFinish: " + result + " 裁剪视频耗时： " + (System.currentTimeMillis() - mSplitStartTime));
        if(result == YfMediaKit.RESULT_SUCCESS){
            // The split file path travels as the info event's extra object.
            mMonitor.onInfo(INFO_SPLIT_END, 0, 0, mSplitPath);
        } else{
            mMonitor.onError(ERROR_SPLIT_FAILED);
        }
    }

    private String mCacheDir;
    private YfEncoderKit mYfEncoderKit;
    private YfMediaKit mYfMediaKit;
    private int mBitrate;
    private boolean mReverseVideo;
    private boolean mReplaceAudio;
    private String mReversePath;
    private String mMuxPath;
    private String mSplitPath;
    private InputPlayerInterface mInputPlayer;
    private Context mContext;
    private int mSelectStartTime;
    private String mMergedPath;
    private String mMergeDestPath;
    private boolean musicIsPaused;

    public void onAudioRender() {
        if (mYfEncoderKit != null) {
            mYfEncoderKit.notifyInputAudioStartRender();
        }
    }

    private YfMediaKit.MediaKitCallback mMediaCallback;

    public void onResume() {
        // Each resume builds a new callback and a new YfMediaKit, whose static callback field then
        // points at it. Completions are posted to the UI thread, so every step of the processing
        // chain runs there.
        mMediaCallback = new YfMediaKit.MediaKitCallback() {

            @Override
            public void onMediaHandledFinish(final int index, final int result, final String dstpath) {
                ((Activity)mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, String.format("id: %d result: %d + path: %s", index, result, dstpath));
                        // The cases match the ids this class passes: the index argument for merge
                        // and reverse, the code argument for transcode, mux and split. Any other
                        // id is ignored.
                        switch (index) {
                            case MERGE_INDEX:
                                onMergeFinish(result);
                                break;
                            case TRANSCODE_INDEX:
                                onTransCodeFinish(result);
                                break;
                            case MUX_INDEX:
                                onMuxFinish(result);
                                break;
                            case REVERSE_INDEX:
                                onReverseFinish(result);
                                break;
                            case SPLIT_INDEX:
                                onSplitFinish(result);
                                break;
                        }
                    }
                });
            }
        };
        mYfMediaKit = new YfMediaKit(mMediaCallback);

        // Starts the audio transcode at resume, independent of recording; its result is picked up
        // by onTransCodeFinish or by the transformSuccess checks later in the chain.
        startTransformMusic();

        if (mInputPlayer != null && musicIsPaused) {
            // Aligns the player to the encoder's frame PTS, divided by 1000 to undo the position
            // scaling used for video PTS.
            mInputPlayer.seekTo(mYfEncoderKit.getFramePTS() / 1000L);
        }

        if (mYfEncoderKit != null) {
            mYfEncoderKit.onResume();
        }
    }

    public void onPause() {
        if (mYfEncoderKit != null) {
            mYfEncoderKit.onPause();
        }
    }

    public void onStop() {
        if (mInputPlayer != null) {
            mInputPlayer.pause();
        }
        if (mYfEncoderKit != null) {
            mYfEncoderKit.onStop(false);
        }
    }

    public void release() {
        if (mYfEncoderKit != null) {
            mYfEncoderKit.release();
        }
        if (mRecordSegments != null) {
            mRecordSegments.clear();
        }
        mMediaCallback = null;
    }

    public boolean isRecording() {
        if (mYfEncoderKit != null) {
            return mYfEncoderKit.isRecording();
        }
        return false;
    }

    public interface InputPlayerInterface {
        public void start();
        public long getCurrentPosition();
        public void seekTo(long position);
        public void pause();
    }

    private void updateTotalTime(int current) {
        Log.d(TAG, "updateTotalTime: " + current);
        Log.d(TAG, "getFramePTS " + mYfEncoderKit.getFramePTS());
        // Sets the last segment's duration so that all durations sum to current minus the
        // recording start. Example: start 1000, earlier segments 3000 and 2000, current 9000 gives
        // 8000 - 5000 = 3000 for the last one.
        int duration = current - mSelectStartTime;
        if (mRecordSegments.size() > 0) {
            if (mRecordSegments.size() == 1) {
                mRecordSegments.getLast().setDuring(duration);
            } else {
                long previousDuration = 0;
                for (int i = 0; i < mRecordSegments.size() - 1; i++) {
                    previousDuration += mRecordSegments.get(i).getDuring();
                }
                mRecordSegments.getLast().setDuring(duration - previousDuration);
            }
        }
    }

    public LinkedList<YfVideo> getVideoList() {
        return mRecordSegments;
    }

    public void deleteVideo(int index) {
        deleteSegment();
    }

    private void deleteSegment() {
        // Ignored while recording. The segment file is deleted, and the player and encoder PTS
        // rewind to the music position stored when that segment's first frame arrived, when one
        // was stored.
        if (!mYfEncoderKit.isRecording()) {
            Log.d(TAG, "mRecordSegments.size(): " + mRecordSegments.size());
            if (mRecordSegments.size() > 0) {
                YfVideo video = mRecordSegments.removeLast();
                boolean result = FileUtils.deleteFile(video.getPath());
                Log.d(TAG, "delete: " + video.getPath()+ " result: " + result);
                if(mMusicPositionList.size() > 0){
                    long musicPosition = mMusicPositionList.getLast();
                    Log.d(TAG, "seekTo: " + musicPosition);
                    mInputPlayer.seekTo(musicPosition);
                    mYfEncoderKit.resetPTS(musicPosition * 1000L);
                    mMusicPositionList.removeLast();
                }
            }
        }
    }

    @Override
    public void onServerConnected() {

    }

    @Override
    public void onError(int mode, int what, String message) {

    }

    @Override
    public void onStateChanged(int mode, int oldState, int newState){

    }

    @Override
    public void onFragment(int mode, String url, boolean success) {

    }

    private boolean mIsAudioFirstStart = true;
    private LinkedList<Long> mMusicPositionList = new LinkedList<>();
    @Override
    public void onInfo(int what, final double arg1, double arg2, Object extra) {
        switch (what) {
            case YfEncoderKit.INFO_FIRST_VIDEO_FRAME_SENT_TO_ENCODER: // 录制起始时间
                // Recorded only once, while still 0; the Long extra is divided by 1000 to match
                // getFramePTS()/1000 in getCurrentRecordTimestamp.
                if (mSelectStartTime == 0) {
                    mSelectStartTime = (int)(((Long)extra) / 1000);
                }
                break;
            case YfEncoderKit.INFO_STOP_VIDEO_FRAME: // 录制结束时间
                // arg1 is the stop time, taken in the same units as mSelectStartTime, since
                // updateTotalTime subtracts the two.
                updateTotalTime((int)arg1);
                mMonitor.onRecordPaused();
                break;
            case YfEncoderKit.INFO_FIRST_VIDEO_FRAME_AVAILABLE: // 首个视频帧可用
                Log.d(TAG, "INFO_FIRST_VIDEO_FRAME_AVAILABLE: ");
                if (musicIsPaused) {
                    mYfEncoderKit.notifyInputAudioStartRender();
                }
                // Adds one position per segment started; deleteSegment pops these in step with the
                // segments. Without an input player there is no music to position.
                if (mInputPlayer != null) {
                    addMusicPosition(mInputPlayer.getCurrentPosition());
                    mInputPlayer.start();
                }
                mMonitor.onStartRecording();
                break;
        }
        // Every event, handled above or not, is forwarded to the monitor after the local handling.
        mMonitor.onInfo(what, arg1, arg2, extra);
    }

    public int getCurrentRecordTimestamp() {
        if (mYfEncoderKit != null) {
            // Time since the first frame, e.g. a frame PTS of 5,000,000 and a start of 2000 give
            // 3000; -1 when there is no encoder.
            return (int)(mYfEncoderKit.getFramePTS() / 1000 - mSelectStartTime);
        } else {
            return -1;
        }
    }

    private void addMusicPosition(long position) {
        mMusicPositionList.add(position);
    }

    private String createNewSegment() {
        // Segments are only removed from the end, so the list size tells apart the listed
        // segments started within the same second.
        String fileName = getFormatTime() + "_" + mRecordSegments.size();
        // The duration starts at 0 and the path is <cacheDir>/<name>.mp4, e.g. the third listed
        // segment gets <time>_2.mp4.
        YfVideo video = new YfVideo(0L, String.format("%s/%s.mp4", mCacheDir, fileName));
        mRecordSegments.add(video);
        return fileName;
    }

    private String getFormatTime() {
        // Two calls within the same second receive the same name.
        SimpleDateFormat sdf = new SimpleDateFormat("MM_dd_HH_mm_ss", Locale.getDefault());
        return sdf.format( new Date(System.currentTimeMillis()) );
    }

    public void splitMedia(String path, int startTime, int endTime){
        Log.d(TAG, "splitMedia startIndexMs: " + startTime + " endIndexMs: " + endTime);
        mSplitStartTime = System.currentTimeMillis();
        // Needs mYfMediaKit from onResume or finishRecord; every split targets the same mSplitPath
        // and reports through onSplitFinish.
        mYfMediaKit.splitMedia(path, startTime, endTime, mSplitPath, SPLIT_INDEX);
    }


    public interface VodKitMonitor {
        void onError(int error);
        void onFinish(String filePath);
        void onStartRecording();
        void onInfo(int what, double arg1, double arg2, Object extra);
        void onRecordPaused();
    }
}

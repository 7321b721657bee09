/*
 * Wraps a native media library, loaded when the class initializes, behind Java methods for
 * splitting, concatenating, audio/video muxing, audio transcoding, x264 re-encoding, raw frame
 * decoding and reversing. Each public method logs and forwards its paths plus caller-chosen code
 * or index values to a native call and ignores the int that call returns. Results reach callers
 * through the two private static hooks at the bottom. Both callback fields are static, so
 * constructing another instance replaces the finish callback for every instance, and decodeVideo
 * replaces the frame callback in the same way.
 */
package com.dravilix.encoder.widget;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.dravilix.auth.YfSDKAuth;
import com.dravilix.encoder.entity.YfVideo;
import com.dravilix.encoder.utils.Log;
import com.dravilix.encoder.utils.RecorderUtil;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONStringer;

public class YfMediaKit {
    private static final String TAG = "Yf_MediaKit";
    public static final int RESULT_SUCCESS = 0;
    /**
     * Static and shared by all instances; the last constructor call decides who receives
     * onMediaHandledFinish.
     */
    private static MediaKitCallback mCallback;
    private static DecodedDataCallback mDecodedCallback;

    static {
        // Runs once per class load, before any native method below can be bound; RecorderUtil
        // supplies the library name.
        System.loadLibrary(RecorderUtil.getFfmpegSoName());
    }

    public YfMediaKit(MediaKitCallback callback) {
        mCallback = callback;
    }

    /****************
     * 视频裁剪
     ****************/
    private native int mediaSplit(String filePath, String destPath, int startTime, int endTime, int code);

    public void splitMedia(String filePath, int startTime, int endTime, String destPath, int code) {
        Log.d(TAG, "splitMedia:" + code + ",start:" + startTime + ",endMs:" + endTime );
        mediaSplit(filePath, destPath, startTime, endTime, code);
    }

    /****************
     * 视频合并
     ****************/
    private native int mediaConcat(String files, String destpath, int code, int index);
    public void mergeMedia(List<YfVideo> segments, String destPath, int code, int index){
        Log.d(TAG, "mergeMedia:" + index + ",savePath:" + destPath);
        JSONStringer str = null;
        try {
            // Packs the segment paths in list order into a JSON object holding one array, e.g.
            // segments a.mp4 and b.mp4 become {"path":["a.mp4","b.mp4"]}, which is the string
            // handed to mediaConcat.
            str = new JSONStringer().object().key("path").array();
            for (int i = 0; i < segments.size(); i++) {
                str.value(segments.get(i).getPath());
            }
            str.endArray().endObject();
        } catch (JSONException e) {
            ThrowableExtension.printStackTrace(e);
        }
        if(str != null){
            String files = str.toString();
            if(files != null){
                Log.d(TAG,"mergeMedia:"+files);
                mediaConcat(files, destPath, code, index);
            }
        }
    }

    /****************
     * 音、视频合并
     ****************/
    private native int mediaMux(String audio, String video, String mux, double startTime, int code);
    public void muxMedia(String audiofile, String videofile, String destPath, double startTime, int code){
        Log.d(TAG, "start mux media，audio file:" + audiofile + ",video file:" + videofile + ",startTime:" + startTime + ","+ code + "," + destPath);
        mediaMux(audiofile, videofile, destPath, startTime, code);
    }

    /****************
     * 音频转码
     ****************/
    private native int mediaTranscode(String files, String destpath, int code);
    public void transcodeMedia(String file, String dst, int code){
        Log.d(TAG, "transcodeMedia:" + code + "," + file + "," + dst );
        mediaTranscode(file, dst, code);
    }

    /****************
     * 视频重编码处理（x264, 9:16）
     ****************/
    private native void mediaCmdProcess(String param, int code, int index);
    public void mediaProcess(String src, String dst, int code, int index) {
        // Builds one ffmpeg-style argument line: audio is copied, video is re-encoded with libx264
        // at 24 fps with -g 24, giving one keyframe per second, at 1500k, with display aspect set
        // to 9:16 and faststart moving the index to the front of the file.
        mediaCmdProcess(String.format("-y -i %s -c:a copy -c:v libx264 -preset fast -x264-params qpmin=2:qpmax=31" +
                " -r 24 -g 24 -b:v 1500k -vf setdar=9/16 -pix_fmt yuv420p -movflags faststart %s", src, dst), code, index);
    }

    /****************
     * 视频帧获取
     ****************/
    public void decodeVideo(String src, String format, DecodedDataCallback callback, int index){
        mDecodedCallback = callback;
        // Drops audio with -an and writes raw frames to /dev/null, which discards ffmpeg's own
        // output; within this class onFrameDecoded is the hook that can hand frames to the
        // callback stored above.
        mediaCmdProcess(String.format("-y -i %s -an -f rawvideo -pix_fmt %s /dev/null", src, format), 1, index);
    }

    /****************
     * 视频反转
     ****************/
    public static final int REVERSE_INDEX = 7;
    private native int mediaReverse(String files, String dst, int index);
    private native int mediaReverse2(String files, String dst, int index);
    public void reverseMedia(String src, String dst, int index) {
        // Gated by the auth entry REVERSE_INDEX; on failure it returns before any native call, so
        // no finish callback follows.
        if(!YfSDKAuth.getInstance().configAuthSuccess(REVERSE_INDEX)){
            Log.e(TAG, "reverse media config auth failed! ");
            return;
        }
        Log.d(TAG, "mediaReverse:" + index + "," + src + "," + dst);

        int trackIndex;
        MediaExtractor videoExtractor = new MediaExtractor();
        try {
            videoExtractor.setDataSource(src);
        } catch (IOException e) {
            ThrowableExtension.printStackTrace(e);
        }
        trackIndex = selectTrack(videoExtractor);
        if (trackIndex >= 0) {
            videoExtractor.selectTrack(trackIndex);
        } else {
            videoExtractor.release();
            throw new RuntimeException("No valid track found in " + src);
        }
        MediaFormat videoFormat = videoExtractor.getTrackFormat(trackIndex);
        // The extractor is only used to read the video track's MIME type and is released before
        // the native call; HEVC goes to mediaReverse, every other codec to mediaReverse2.
        videoExtractor.release();
        String mime = videoFormat.getString(MediaFormat.KEY_MIME);
        if(mime.equals("video/hevc")) {
            mediaReverse(src, dst, index);
        } else {
            mediaReverse2(src, dst, index);
        }
    }

    /**
     * Returns the index of the first track whose MIME type starts with "video/", or -1 when none
     * does, e.g. audio at 0 and video at 1 gives 1.
     */
    private int selectTrack(MediaExtractor extractor) {
        int numTracks = extractor.getTrackCount();
        for (int i = 0; i < numTracks; i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith("video/")) {
                Log.d(TAG, "Extractor selected track " + i + " (" + mime + "): " + format);
                return i;
            }
        }
        return -1;
    }

    /**
     * Forwards index, result and output path to the callback of the most recently constructed
     * instance, and drops the event when none is set.
     */
    private static void onMediaHandledFinish(int index, int result, String dstPath) {
        Log.d(TAG, "onMediaHandledFinish:" + index + "," + result + "," + mCallback);
        if(mCallback != null){
            mCallback.onMediaHandledFinish(index, result, dstPath);
        }
    }

    /**
     * Same pattern for decoded frames: the last callback given to decodeVideo receives them, and
     * without one they are discarded.
     */
    private static void onFrameDecoded(byte[] data, long pts, int width, int height) {
        if(mDecodedCallback != null){
            mDecodedCallback.onVideoDecoded(data, pts, width, height);
        }
    }

    public interface MediaKitCallback {
        public void onMediaHandledFinish(int index, int result, String dstPath);
    }

    public interface DecodedDataCallback {
        public void onVideoDecoded(byte[] data, long time, int width, int height);
    }

}

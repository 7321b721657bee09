package com.dravilix.encoder.widget;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.dravilix.encoder.utils.Constants;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** Test media made with Debian's ffmpeg, and what ffprobe says of a file. */
public final class Media {
    private Media() {
    }

    static String run(String... cmd) throws IOException, InterruptedException {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        assertEquals(out, 0, p.waitFor());
        return out;
    }

    /** seconds of 320x240 test pattern at 25 fps. */
    public static String pattern(double seconds) {
        return "testsrc=size=320x240:rate=25:duration=" + seconds;
    }

    /** seconds of one colour, 320x240 at 25 fps. */
    public static String colour(String c, double seconds) {
        return "color=c=" + c + ":size=320x240:rate=25:duration=" + seconds;
    }

    /** An MP4 of the lavfi video graph in H.264 (-g 25), with a 440 Hz AAC tone under it when tone is set. */
    public static File make(File dir, String name, String video, boolean tone) throws Exception {
        return make(dir, name, video, tone, "libx264");
    }

    /** The same in the given video encoder. */
    public static File make(File dir, String name, String video, boolean tone, String codec) throws Exception {
        File f = new File(dir, name);
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-nostdin", "-y", "-loglevel", "error",
                "-f", "lavfi", "-i", video));
        if (tone) {
            cmd.addAll(Arrays.asList("-f", "lavfi", "-i", "sine=frequency=440", "-c:a", "aac", "-shortest"));
        }
        cmd.addAll(Arrays.asList("-c:v", codec, "-pix_fmt", "yuv420p", "-g", "25", f.getPath()));
        run(cmd.toArray(new String[0]));
        return f;
    }

    /** seconds of one colour with a 440 Hz AAC tone exactly as long, in H.264 (-g 25). */
    public static File clip(File dir, String name, String c, double seconds) throws Exception {
        File f = new File(dir, name);
        run("ffmpeg", "-nostdin", "-y", "-loglevel", "error", "-f", "lavfi", "-i", colour(c, seconds),
                "-f", "lavfi", "-i", "sine=frequency=440:duration=" + seconds, "-c:a", "aac",
                "-c:v", "libx264", "-pix_fmt", "yuv420p", "-g", "25", f.getPath());
        return f;
    }

    /** Music made by the lavfi audio expression (of t) for the given seconds, in an MP3 file. */
    public static File music(File dir, String name, String expr, double seconds) throws Exception {
        File f = new File(dir, name);
        run("ffmpeg", "-nostdin", "-y", "-loglevel", "error", "-f", "lavfi", "-i",
                "aevalsrc=" + expr + ":d=" + seconds, f.getPath());
        return f;
    }

    /** The average colour (r, g, b) of the frame at the given second. */
    public static int[] colourAt(File f, double second) throws Exception {
        Process p = new ProcessBuilder("ffmpeg", "-nostdin", "-loglevel", "error", "-ss", "" + second,
                "-i", f.getPath(), "-frames:v", "1", "-vf", "scale=1:1:flags=area", "-f", "rawvideo",
                "-pix_fmt", "rgb24", "pipe:1").start();
        byte[] px = p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor());
        return new int[] {px[0] & 0xff, px[1] & 0xff, px[2] & 0xff};
    }

    /** The loudest sample of the first seconds of the file's audio, in dB. */
    public static double maxVolume(File f, double seconds) throws Exception {
        String out = run("ffmpeg", "-nostdin", "-t", "" + seconds, "-i", f.getPath(), "-map", "0:a",
                "-af", "volumedetect", "-f", "null", "-");
        String v = out.substring(out.indexOf("max_volume:") + 11);
        return Double.parseDouble(v.substring(0, v.indexOf("dB")).trim());
    }

    /** Whether ffprobe can read the file's duration (an MP4 has its index written). */
    public static boolean playable(File f) throws Exception {
        Process p = new ProcessBuilder("ffprobe", "-v", "quiet", "-show_entries", "format=duration", f.getPath()).start();
        p.getInputStream().readAllBytes();
        return p.waitFor() == 0;
    }

    public static double duration(File f) throws Exception {
        return Double.parseDouble(run("ffprobe", "-v", "error", "-show_entries", "format=duration",
                "-of", "csv=p=0", f.getPath()));
    }

    /** The codec of each stream, e.g. "h264,aac". */
    public static String streams(File f) throws Exception {
        return run("ffprobe", "-v", "error", "-show_entries", "stream=codec_name",
                "-of", "csv=p=0", f.getPath()).replace("\n", ",");
    }

    /** A video stream's entry, e.g. "r_frame_rate" or "width,height". */
    public static String video(File f, String entries) throws Exception {
        return run("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
                "stream=" + entries, "-of", "csv=p=0", f.getPath());
    }

    /**
     * A muxer proxy for an MP4 file, built directly as YfKitFactory builds it behind the licence
     * check; audio counts the audio buffers it is sent.
     */
    public static YfMuxerProxy muxer(Context context, int width, int height, int bitrate, String out,
                                     YfMuxerProxy.OnMuxerCallback callback, AtomicInteger audio) {
        return new YfMuxerProxy(context, false, width, height, 1, 30, bitrate, Constants.AUDIO_BIT_RATE,
                Constants.AUDIO_SAMPLE_RATE, false, out, true, 1, callback) {
            @Override
            public boolean sendAudioData(int flags, int size, long pts, long dts, byte[] buffer, int len) {
                audio.incrementAndGet();
                return super.sendAudioData(flags, size, pts, dts, buffer, len);
            }
        };
    }
}

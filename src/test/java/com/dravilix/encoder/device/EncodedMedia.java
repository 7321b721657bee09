package com.dravilix.encoder.device;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One second of H.264 (160x120, 15 fps) and AAC (44.1 kHz mono) made with Debian's ffmpeg program,
 * cut into the buffers an encoder hands on, in time order. The key frame carries SPS and PPS in
 * front, as the software encoder sends it; codecConfig() gives them as a separate buffer too.
 */
public final class EncodedMedia {
    public static final int VIDEO_FRAMES = 15;

    /** flags as MediaCodec's: 1 key frame, 2 codec config; pts in microseconds. */
    public static final class Sample {
        public final boolean video;
        public final int flags;
        public final byte[] data;
        public final long pts;

        Sample(boolean video, int flags, byte[] data, long pts) {
            this.video = video;
            this.flags = flags;
            this.data = data;
            this.pts = pts;
        }
    }

    public final List<Sample> samples = new ArrayList<>();
    public final byte[] aacConfig;
    public final int audioFrames;
    private final byte[] firstFrame;

    public EncodedMedia(File dir) throws Exception {
        File h264 = new File(dir, "v.h264"), aac = new File(dir, "a.aac");
        run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=15", "-frames:v",
                String.valueOf(VIDEO_FRAMES), "-c:v", "libx264", "-bf", "0", "-x264-params", "aud=1",
                "-f", "h264", h264.getPath());
        run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=sample_rate=44100", "-t", "1",
                "-ac", "1", "-c:a", "aac", "-f", "adts", aac.getPath());
        List<byte[]> frames = splitAt(Files.readAllBytes(h264.toPath()));
        firstFrame = frames.get(0);
        byte[] a = Files.readAllBytes(aac.toPath());
        aacConfig = new byte[] {(byte) ((((a[2] >> 6) & 3) + 1) << 3 | ((a[2] >> 3) & 7)),
                (byte) ((a[2] >> 2 & 1) << 7 | ((a[2] & 1) << 2 | (a[3] >> 6 & 3)) << 3)};
        List<byte[]> audio = new ArrayList<>();
        for (int i = 0; i + 7 <= a.length; ) {
            int len = (a[i + 3] & 3) << 11 | (a[i + 4] & 0xff) << 3 | (a[i + 5] & 0xff) >> 5;
            audio.add(Arrays.copyOfRange(a, i + 7, i + len));
            i += len;
        }
        audioFrames = audio.size();
        int v = 0, s = 0;
        while (v < frames.size() || s < audio.size()) {
            long vp = v * 1000000L / 15, ap = s * 1024 * 1000000L / 44100;
            if (s >= audio.size() || (v < frames.size() && vp <= ap)) {
                samples.add(new Sample(true, v == 0 ? 1 : 0, frames.get(v++), vp));
            } else {
                samples.add(new Sample(false, 0, audio.get(s++), ap));
            }
        }
    }

    /** SPS and PPS of the key frame, as a hardware encoder hands them on before the frames. */
    public byte[] codecConfig() {
        byte[] f = firstFrame;
        int from = -1, to = f.length;
        for (int i = 0; i + 4 < f.length; i++) {
            if (f[i] == 0 && f[i + 1] == 0 && f[i + 2] == 1) {
                int type = f[i + 3] & 0x1f, start = i > 0 && f[i - 1] == 0 ? i - 1 : i;
                if (type == 7 && from < 0) {
                    from = start;
                } else if (from >= 0 && type != 7 && type != 8) {
                    to = start;
                    break;
                }
            }
        }
        return Arrays.copyOfRange(f, from, to);
    }

    /** Cuts an Annex-B stream at its access unit delimiters (00 00 00 01 09). */
    private static List<byte[]> splitAt(byte[] d) {
        List<byte[]> out = new ArrayList<>();
        int start = 0;
        for (int i = 1; i + 4 < d.length; i++) {
            if (d[i] == 0 && d[i + 1] == 0 && d[i + 2] == 0 && d[i + 3] == 1 && (d[i + 4] & 0x1f) == 9) {
                out.add(Arrays.copyOfRange(d, start, i));
                start = i;
            }
        }
        out.add(Arrays.copyOfRange(d, start, d.length));
        return out;
    }

    /** The streams ffprobe finds in a file, one "codec,type,packets" line each. */
    public static List<String> probe(File file) throws Exception {
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-count_packets", "-show_entries",
                "stream=codec_name,codec_type,nb_read_packets", "-of", "csv=p=0", file.getPath())
                .redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes()).trim();
        p.waitFor();
        return Arrays.asList(out.split("\\s+"));
    }

    private static void run(String... cmd) throws IOException, InterruptedException {
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) {
            throw new IOException("failed: " + String.join(" ", cmd));
        }
    }
}

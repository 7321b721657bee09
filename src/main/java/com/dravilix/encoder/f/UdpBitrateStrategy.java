/*
 * Cuts the bitrate from the UDP send window rather than the buffer level. Each tick from
 * BitrateStrategy stores the listener's sndWnd reading in a ring indexed by historyIndex; once ten
 * samples exist, it counts the slots in bands above 150, 200 and 300, cuts when a band passes its
 * share of the ring, and then starts a larger, empty ring.
 */
package com.dravilix.encoder.f;

import android.os.SystemClock;

import com.dravilix.encoder.utils.Log;
import com.dravilix.net.K2Pagent;

public class UdpBitrateStrategy extends BitrateStrategy {
    private boolean adjusted;
    private long lastAdjustTime = -1;
    private long lastSampleTime = -1;
    private long lastCheckTime;
    private int bitrateBeforeDrop = -1;
    protected int[] sndWndHistory = new int[28];
    private int over300Count;
    private int over200Count;
    private int over150Count;

    public UdpBitrateStrategy(int bufferCapacity, BufferListener listener) {
        super(bufferCapacity, listener);
    }

    @Override
    public boolean start(int bitrate, int minBr, int fps) {
        lastAdjustTime = -1;
        lastSampleTime = -1;
        lastCheckTime = -1;
        // A new session starts from an empty 28-slot history.
        sndWndHistory = new int[28];
        over300Count = 0;
        over200Count = 0;
        over150Count = 0;
        bitrateBeforeDrop = currentBitrate;
        return super.start(bitrate, minBr, fps);
    }

    @Override
    void onTick(Runnable runnable) {
        K2Pagent.RunInfo info = listener.getRunInfo();
        if (info != null) {
            // historyIndex was just incremented by the base, so the first write lands in slot 1; a
            // null run info skips the tick.
            sndWndHistory[historyIndex % sndWndHistory.length] = info.sndWnd;
            Log.d("Yf_UDPDBStrategy", "sndwnd:" + info.sndWnd + "," + uploadSpeed + "," + over150Count + "," + over200Count + "," + over300Count+ "," + info.sndRtoDuration);
            if (countSndWndLevels())
                adjustBySndWnd();
        }
    }
    /**
     * Bands are exclusive, so a reading of 350 counts only toward over300Count.
     */
    private boolean countSndWndLevels() {
        if (historyIndex < 10) {
            return false;
        }
        lastCheckTime = SystemClock.elapsedRealtime();
        over300Count = 0;
        over200Count = 0;
        over150Count = 0;
        for (int v : sndWndHistory) {
            if (v > 300) {
                over300Count++;
            } else if (v > 200) {
                over200Count++;
            } else if (v > 150) {
                over150Count++;
            }
        }
        return true;
    }

    private boolean adjustBySndWnd() {
        // With 28 slots the thresholds are more than 16, 11 and 7 samples, and with 60 they are
        // 36, 24 and 15. The 300 band is checked first; with current 1000, the 200 band gives 700
        // and the 150 band gives 850.
        boolean over150 = over150Count > sndWndHistory.length * 60 / 100;
        boolean over200 = over200Count > sndWndHistory.length * 40 / 100;
        boolean over300 = over300Count > sndWndHistory.length * 25 / 100;
        adjusted = over150 || over200 || over300;
        if (over300) {
            // This cut starts from uploadSpeed, not from currentBitrate.
            currentBitrate = uploadSpeed * 85 / 100;
            Log.d("Yf_UDPDBStrategy", "指定区间内发送窗口大于300的时间超过50%," + over300Count + "," + (sndWndHistory.length * 8 / 10));
        } else if (over200) {
            currentBitrate = currentBitrate * 70 / 100;
            Log.d("Yf_UDPDBStrategy", "指定区间内发送窗口大于200的时间超过40%," + over200Count + "," + (sndWndHistory.length * 8 / 10));
        } else if (over150) {
            currentBitrate = currentBitrate * 85 / 100;
            Log.d("Yf_UDPDBStrategy", "指定区间内发送窗口大于150的时间超过60%," + over150Count + "," + (sndWndHistory.length * 5 / 10));
        }
        if (adjusted) {
            listener.setBitrate(currentBitrate);
            lastAdjustTime = SystemClock.elapsedRealtime();
            // historyIndex is not reset, so counting goes on from the next tick, but the all-zero
            // ring needs at least 16 samples above 300, about 8 s, before another cut.
            sndWndHistory = new int[60]; // start a new, larger history
        }
        return adjusted;
    }
}

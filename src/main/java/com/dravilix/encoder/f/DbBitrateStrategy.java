/*
 * Adjusts the encoder bitrate from how full the send buffer is, driven by the polling in
 * BitrateStrategy. Each onTick stamps when the buffer was last above the low, half and 70% marks,
 * then tries in order to undo a recent raise, to cut by 20% after ten high samples, and, only if
 * neither took its branch, to raise by one step after a long calm spell. onBufferOverflow is a
 * second cut path keyed to how close together the last three overflows were. Both paths read and
 * set lastAdjustTime, so each spaces its cuts from changes made by the other.
 */
package com.dravilix.encoder.f;

import android.os.SystemClock;

import com.dravilix.encoder.utils.Constants;
import com.dravilix.encoder.utils.Log;

public class DbBitrateStrategy extends BitrateStrategy {
    /**
     * -1 means not seen yet. Because tryIncreaseBitrate needs lastAdjustTime set, a session makes
     * no raise until a cut or restore has happened.
     */
    private long lastAdjustTime = -1;
    private long lastRaiseTime = -1;
    private long lastHalfBufferTime = -1;
    private long lastFullBufferTime = -1;
    private long lastBufferTime = -1;
    private int bitrateBeforeRaise = -1;
    /**
     * decreasePercent is used only by onBufferOverflow; the tick path cuts by a fixed 80%.
     */
    private int stableDurationMs = 120000;
    private int raiseStepKbps = 100;
    private int lowBufferPercent = 20;
    private int decreasePercent = 85;

    private final int minSampleCount = 3;
    private final int windowMs = 120 * 1000;
    private final int revertCode = -2;
    private final int noAdjustCode = -1;
    private final int decreaseCode = 1;
    private final int tooSparseCode = -3;
    private int pendingState = 0;

    public DbBitrateStrategy(int bufferCapacity, BufferListener listener) {
        super(bufferCapacity, listener);
    }

    @Override
    public boolean start(int bitrate, int minBr, int fps) {
        lastAdjustTime = -1;
        lastRaiseTime = -1;
        lastHalfBufferTime = -1;
        lastBufferTime = -1;
        lastFullBufferTime = -1;
        // Read before super.start stores the new bitrate, so it holds the previous session's
        // bitrate, or 0 on the first start.
        bitrateBeforeRaise = currentBitrate;
        return super.start(bitrate, minBr, fps);
    }

    @Override
    public void onTick(Runnable runnable) {
        //update status
        if (bufferLevel >= bufferCapacity * 7 / 10) {
            // With capacity 1000, a level of 750 stamps all three times, 600 stamps half and low,
            // and 300 at the default 20% stamps only lastBufferTime; levels at or below the low
            // mark stamp nothing, which lets the calm spell grow.
            Log.d("Yf_DBStrategy", "缓存过70%~");
            lastFullBufferTime = SystemClock.elapsedRealtime();
            lastBufferTime = SystemClock.elapsedRealtime();
            lastHalfBufferTime = SystemClock.elapsedRealtime();
        } else if (bufferLevel > bufferCapacity / 2) {
            Log.d("Yf_DBStrategy", "缓存过半~");
            lastHalfBufferTime = SystemClock.elapsedRealtime();
            lastBufferTime = SystemClock.elapsedRealtime();
        } else if (bufferLevel > bufferCapacity * lowBufferPercent / 100) {
            Log.d("Yf_DBStrategy", "缓存过" + lowBufferPercent + "%~");
            lastBufferTime = SystemClock.elapsedRealtime();
        }
        // A restore skips both later steps and a 20% cut skips the raise, so one tick changes the
        // bitrate at most once.
        if (tryRestoreBitrate(bufferLevel) && mayDecreaseBitrate(bufferLevel)) {
            tryIncreaseBitrate(bufferLevel);
        }
    }

    /**
     * Overflows at 0, 50 and 100 s are 100 s apart end to end and give 1; at 0, 70 and 130 s they
     * give -3; fewer than three stored give -1.
     */
    private int checkOverflowFrequency() {
        int result = 0;
        int sampleSize = overflowTimestamps.size();
        if (sampleSize < minSampleCount) {
            Log.d("Yf_DBStrategy", "need not adjust bitrate");
            result = noAdjustCode;
        } else {
            long startTime = overflowTimestamps.get(overflowTimestamps.size() - minSampleCount);
            long endTime = overflowTimestamps.get(overflowTimestamps.size() - 1);
            long interval = endTime - startTime;
            if(interval < windowMs) {
                Log.d("Yf_DBStrategy", "need adjust bitrate");
                result = decreaseCode;
            } else  {
                result = tooSparseCode;
                Log.d("Yf_DBStrategy", "not reach max");
            }
        }
        return result;
    }

    /**
     * Returns false only when it undoes a raise: a raise must have happened, the level must be at
     * least half and the last half-full stamp under 30 s after the raise, so a raise from 800 to
     * 900 followed 20 s later by a half-full buffer goes back to 800.
     */
    private boolean tryRestoreBitrate(int currBufferLevel) {
        boolean result = true;
        if (currBufferLevel < bufferCapacity / 2 ||
                lastRaiseTime == -1 || lastHalfBufferTime - lastRaiseTime >= 30000) {
            //no need to restore
            return true;
        } else {
            Log.d("Yf_DBStrategy", "升码率后30秒内出现缓存过半的情况~");
            if (currentBitrate <= bitrateBeforeRaise) {
                Log.d("Yf_DBStrategy", "已经通过丢帧降码率调整");
                result = true;
            } else {
                listener.setBitrate(bitrateBeforeRaise);
                lastAdjustTime = lastHalfBufferTime;
                currentBitrate = bitrateBeforeRaise;
                listener.onBitrateChanged(currentBitrate, currBufferLevel, Constants.EVENT_RETURN_LAST_SMOOTHING_BITRATE);
                result = false;
            }
        }
        return result;
    }

    /**
     * Returns false only in the cut branch, which needs 15 s since the last change, a level of 70%
     * or more, a bitrate other than minBitrate and all ten ring slots at 70% or more; the ring
     * starts at zero and is zeroed again by each cut, so that takes ten fresh high samples. For
     * example, 1000 drops to 800, or to minBitrate if that is higher.
     */
    private boolean mayDecreaseBitrate(int currBufferLevel) {
        boolean result = false;
        if(SystemClock.elapsedRealtime() - lastAdjustTime < 15000) {
            result = true; //if bitrate adjusted less than 15s, do not adjust continually.
            Log.d("Yf_DBStrategy", "mayDecreaseBitrate: 距离上次调整小于15秒");
        } else if (currBufferLevel < bufferCapacity * 7 / 10) {
            result = true;
        } else if (currentBitrate == minBitrate) {
            Log.d("Yf_DBStrategy", "已处于最低码率，不做处理");
            result = true;
        } else {
            boolean over70 = true;
            for(int val : bufferHistory) {
                if(val < bufferCapacity * 7 / 10) {
                    over70 = false;
                }
            }
            if(over70) {
                //decrease bitrate directly
                for(int i = 0; i < bufferHistory.length; i ++) {
                    bufferHistory[i] = 0;
                }
                listener.onBitrateChanged(currentBitrate, bufferLevel, Constants.EVENT_BUFFER_INCREASING);
                int reducedBitrate = currentBitrate * 80 / 100;
                int resultBitrate = Math.max(reducedBitrate, minBitrate);
                // If tryApplyBitrate returns true, currentBitrate and lastAdjustTime stay
                // unchanged, yet onTick still gets false.
                if (!listener.tryApplyBitrate(resultBitrate)) {
                    Log.d("Yf_DBStrategy", "resultBitrate:" + resultBitrate);
                    currentBitrate = resultBitrate;
                    listener.setBitrate(resultBitrate);
                    lastAdjustTime = SystemClock.elapsedRealtime();
                    listener.onBitrateChanged(currentBitrate, bufferLevel, Constants.EVENT_DECREASE_BITRATE);
                }
            } else {
                result = true;
            }
        }
        return result;
    }

    /**
     * Raises only at or below a fifth of capacity and with both calm checks passing; 700 plus the
     * 100 step gives 800, capped at maxBitrate, and at the cap it still stamps lastRaiseTime and
     * fires the increase event.
     */
    private void tryIncreaseBitrate(int currBufferLevel) {
        if (currBufferLevel > bufferCapacity / 5) {
            //no need to increase
        } else if(lastAdjustTime == -1|| lastBufferTime == -1) {
            //not allowed to increase
        } else if(SystemClock.elapsedRealtime() - lastBufferTime > stableDurationMs &&     // buffer stayed low for stableDurationMs
                SystemClock.elapsedRealtime() - lastRaiseTime > stableDurationMs) {         // no raise for stableDurationMs
            Log.d("Yf_DBStrategy", "连续" + stableDurationMs / 1000 + "秒缓存不超过稳定值~" + SystemClock.elapsedRealtime() + "," + lastBufferTime);
            bitrateBeforeRaise = currentBitrate;
            currentBitrate = Math.min(currentBitrate + raiseStepKbps, maxBitrate);
            listener.setBitrate(currentBitrate);
            lastRaiseTime = SystemClock.elapsedRealtime();
            listener.onBitrateChanged(currentBitrate, currBufferLevel, Constants.EVENT_INCREASE_BITRATE);
        }
    }

    /**
     * Values are stored unchecked and take effect from the next tick or overflow.
     */
    @Override
    public void onBufferChanged(int thresholdPercent, int stableDuration, int incKbps, int decPercent) {
        lowBufferPercent = thresholdPercent;
        stableDurationMs = stableDuration;
        raiseStepKbps = incKbps;
        decreasePercent = decPercent;
    }

    /**
     * Cuts only when 10 s have passed since the last change, the strategy is running, the bitrate
     * is not already minBitrate and checkOverflowFrequency returns 1; a raise under 1.1 s old with
     * no half-full stamp since then blocks the cut.
     */
    @Override
    public void onBufferOverflow() {
        Log.v("Yf_DBStrategy", "onBufferOverflow");
        final long now = SystemClock.elapsedRealtime();
        final boolean timeToAdjust = now - lastAdjustTime >= 10000 && // adjust every 10s

                running;
        final long interval = now - lastRaiseTime;
        if(!timeToAdjust) {
            Log.v("Yf_DBStrategy", "but is not time to adjust quality:" + running + "," +
                    (now - lastAdjustTime)+"," +10000);
        } else if(interval < 1100 && lastHalfBufferTime - lastRaiseTime < 0) {
            Log.d("Yf_DBStrategy", "提高码率时间在1.1秒内且最后一次缓存过半的回调时间小于提高码率的时间，交由onBufferMsCallback处理");
        } else if(minBitrate == currentBitrate) {
            Log.d("Yf_DBStrategy", "已处于最低码率，不再降码率");
        } else {
            int action = checkOverflowFrequency();
            if(action > 0) {
                int reducedBitrate = 0;
                // Uses uploadSpeed when known: a speed of 900 at 85% gives 765. A result at
                // or above the current bitrate falls back to current * percent.
                if(uploadSpeed > 0) {
                    reducedBitrate = uploadSpeed * decreasePercent / 100;
                } else {
                    reducedBitrate = currentBitrate * decreasePercent / 100;
                }
                // Overflow times are cleared only once a cut is decided, so sparse overflows pile
                // up until three land inside 120 s.
                overflowTimestamps.clear();
                if(reducedBitrate >= currentBitrate) {
                    Log.d("Yf_DBStrategy", "计算得到的码率大于等于当前码率:" + reducedBitrate);
                    reducedBitrate = currentBitrate * decreasePercent / 100;
                }
                // With current 800, percent 85 and min 700, a speed of 1000 gives 850, falls back
                // to 680 and is floored at 700.
                int resultBitrate = Math.max(reducedBitrate, minBitrate);
                if (!listener.tryApplyBitrate(resultBitrate)) {
                    Log.d("Yf_DBStrategy", "resultBitrate:" + resultBitrate);
                    currentBitrate = resultBitrate;
                    lastAdjustTime = now;
                    listener.setBitrate(resultBitrate);
                    listener.onBitrateChanged(currentBitrate, bufferLevel, Constants.EVENT_DECREASE_BITRATE);
                }
            }
        }
    }
}

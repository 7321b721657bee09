/*
 * Polls the buffer level every 500 ms on its own background HandlerThread, reports each reading to
 * the BufferListener and signals an overflow whenever it exceeds the capacity given to the
 * constructor. After 20 polls, and only while an upload speed is set, each poll also stores the
 * level in a ten-slot ring and calls the subclass's onTick, so subclasses see bufferLevel,
 * bufferHistory and historyIndex already updated. start begins the loop and stop removes it.
 */
package com.dravilix.encoder.f;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.os.SystemClock;

import com.dravilix.encoder.interfaces.BitrateController;
import com.dravilix.encoder.utils.Log;

import java.util.ArrayList;
import java.util.List;

public abstract class BitrateStrategy implements BitrateController {
    protected BufferListener listener;
    protected int frameRateLimit;
    protected int minBitrate, maxBitrate, currentBitrate, bufferTarget;
    protected int bufferCapacity;
    private boolean callbackRunning;
    private long lastOverflowTime;
    protected HandlerThread callbackThread;
    protected Handler callbackHandler;
    protected boolean running;
    protected final int callbackPeriodMs = 500;
    protected int[] bufferHistory = new int[10];
    protected int uploadSpeed = 0;
    private int tickCount = 0;
    private boolean dropVideoOnly = false;
    protected int  bufferLevel = -1;
    protected int  historyIndex = 0;

    /**
     * The thread is started once per instance; start and stop only post and remove the callback on
     * it, and stop does not quit the thread.
     */
    public BitrateStrategy(int maxCapacity, BufferListener callback) {
        overflowTimestamps.clear();
        bufferCapacity = maxCapacity;
        bufferLevel = 0;
        this.listener = callback;
        callbackThread  = new HandlerThread("dbStrategy_thread",Process.THREAD_PRIORITY_BACKGROUND);
        callbackThread.start();
        callbackHandler = new Handler(callbackThread.getLooper());
    }

    /**
     * uploadSpeed goes back to 0, so setBufferInfo must follow start before sampling resumes; the
     * given bitrate becomes both currentBitrate and maxBitrate. A second start without stop does
     * not post a second loop.
     */
    @Override
    public boolean start(int bitrate, int minBr, int fps) {
        minBitrate = minBr;
        frameRateLimit = fps;
        bufferTarget = frameRateLimit;
        currentBitrate = bitrate;
        maxBitrate = bitrate;
        historyIndex = 0;
        uploadSpeed = 0;
        running = true;
        if(!callbackRunning) {
            startBufferCallback();
        }
        return false;
    }

    private void startBufferCallback() {
        Log.v("Yf_BaseDBStrategy", "start buffer callback");
        callbackRunning = true;
        callbackHandler.postDelayed(bufferCallback, callbackPeriodMs);
    }

    /**
     * Zeroing tickCount makes the next start wait 20 more polls before onTick runs.
     */
    private void stopBufferCallback() {
        callbackRunning = false;
        tickCount = 0;
        if(callbackHandler != null) {
            callbackHandler.removeCallbacks(bufferCallback);
        }
    }

    public void setOverflowFlag(boolean videoOnly) {
        dropVideoOnly = videoOnly;
    }


    @Override
    public boolean stop() {
        running = false;
        stopBufferCallback();
        return false;
    }


    @Override
    public void setBufferInfo(int uploadSpeed, int bufferTarget) {
        this.bufferTarget = bufferTarget;
        this.uploadSpeed = uploadSpeed;
    }

    protected List<Long> overflowTimestamps = new ArrayList<>();
    /**
     * Each run reposts itself first, so polling continues until stopBufferCallback removes it;
     * every poll above capacity, not just the first, appends a time to overflowTimestamps for the
     * subclass to read.
     */
    private Runnable bufferCallback = new Runnable() {
        @Override
        public void run() {
            bufferLevel = listener.getBufferLevel();
            listener.reportBufferLevel(bufferLevel);
            callbackHandler.postDelayed(this, callbackPeriodMs);
            if(bufferLevel > bufferCapacity) {
                overflowTimestamps.add(SystemClock.elapsedRealtime());
                listener.onOverflow(dropVideoOnly);
                Log.d("Yf_BaseDBStrategy", "onBufferOverflow~~~period:" + (SystemClock.elapsedRealtime() -lastOverflowTime));
                lastOverflowTime = SystemClock.elapsedRealtime();
            }
            if (callbackRunning) {
                tickCount++;
                // Also needs uploadSpeed set through setBufferInfo. The index is incremented
                // before the write, so with 10 slots slot 0 is first filled on the 10th sample.
                if(tickCount >= 20 && uploadSpeed > 0) { // sample only after about 10s of callbacks
                    historyIndex ++;
                    bufferHistory[historyIndex % bufferHistory.length] = bufferLevel;
                    onTick(this);
                }
            }
        }
    };

    @Override
    public void onBufferOverflow() {}

    @Override
    public void onBufferChanged(int thresholdPercent,int stableDuration,int incKbps,int decPercent) {}

    abstract void onTick(Runnable runnable);
}

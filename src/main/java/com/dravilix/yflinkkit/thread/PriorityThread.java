/*
 * HandlerThread that sets its own Android thread priority before its looper starts.
 */
package com.dravilix.yflinkkit.thread;

import android.os.HandlerThread;
import android.os.Process;

public final class PriorityThread extends HandlerThread{
    private final int priority;

    public PriorityThread(String name , int priority) {
        super(name);
        this.priority = priority;
    }

    @Override
    public void run() {
        // setThreadPriority(int) applies to the calling thread, so it must run here on the new
        // thread.
        Process.setThreadPriority(priority);
        super.run();
    }

}

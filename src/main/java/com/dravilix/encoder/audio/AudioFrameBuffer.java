package com.dravilix.encoder.audio;

import java.util.Arrays;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A FIFO of PCM bytes: one thread writes, another reads or locks the head to mix it. The head is
 * always at index 0 of the backing array, so a locked frame's data starts with the oldest byte.
 */
public class AudioFrameBuffer {

    /** The head of the buffer while it is locked; data holds at least size() bytes. */
    public static class AudioFrame {
        public byte[] data;
    }

    private final ReentrantLock lock = new ReentrantLock();
    private final AudioFrame frame = new AudioFrame();
    private byte[] buffer = new byte[4096];
    private int count;
    private int index = -1;

    /** Takes the mix index if the buffer has none yet; returns true when it took it. */
    public boolean init(int index) {
        lock.lock();
        try {
            if (this.index >= 0) {
                return false;
            }
            this.index = index;
            count = 0;
            return true;
        } finally {
            lock.unlock();
        }
    }

    public void write(byte[] data, int length) {
        lock.lock();
        try {
            if (count + length > buffer.length) {
                buffer = Arrays.copyOf(buffer, Math.max(buffer.length * 2, count + length));
            }
            System.arraycopy(data, 0, buffer, count, length);
            count += length;
        } finally {
            lock.unlock();
        }
    }

    /** The first length bytes, removed when consume is set; null while fewer are buffered. */
    public byte[] read(int length, boolean consume) {
        lock.lock();
        try {
            if (count < length) {
                return null;
            }
            byte[] out = Arrays.copyOf(buffer, length);
            if (consume) {
                consume(length);
            }
            return out;
        } finally {
            lock.unlock();
        }
    }

    public int size() {
        lock.lock();
        try {
            return count;
        } finally {
            lock.unlock();
        }
    }

    /** Holds off writers until unlockFrame; the frame's data is the buffered bytes, head first. */
    public AudioFrame lockFrame() {
        lock.lock();
        frame.data = buffer;
        return frame;
    }

    /** Releases a frame locked by this thread; does nothing otherwise. */
    public void unlockFrame() {
        if (lock.isHeldByCurrentThread()) {
            frame.data = null;
            lock.unlock();
        }
    }

    public void consume(int length) {
        lock.lock();
        try {
            int n = Math.min(length, count);
            System.arraycopy(buffer, n, buffer, 0, count - n);
            count -= n;
        } finally {
            lock.unlock();
        }
    }

    /** Takes out all buffered bytes. */
    public byte[] drain() {
        lock.lock();
        try {
            return read(count, true);
        } finally {
            lock.unlock();
        }
    }

    public void clear() {
        lock.lock();
        try {
            count = 0;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public String toString() {
        return "AudioFrameBuffer[" + index + "]:" + size();
    }
}

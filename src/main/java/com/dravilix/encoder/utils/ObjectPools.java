package com.dravilix.encoder.utils;

/**
 * Pools of reusable objects.
 */
public final class ObjectPools {

    private ObjectPools() {
    }

    /**
     * A pool of buffers with a fixed capacity: acquire hands out a released buffer or null when
     * none is left; release keeps a buffer only while there is room.
     */
    public static class ByteArrayPool<T> {
        private final Object[] items;
        private int count;

        public ByteArrayPool(int capacity) {
            items = new Object[capacity];
        }

        @SuppressWarnings("unchecked")
        public synchronized T acquire() {
            if (count == 0) {
                return null;
            }
            T item = (T) items[--count];
            items[count] = null;
            return item;
        }

        public synchronized void release(T item) {
            if (item != null && count < items.length) {
                items[count++] = item;
            }
        }
    }
}

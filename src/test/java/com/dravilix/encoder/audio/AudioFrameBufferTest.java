package com.dravilix.encoder.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AudioFrameBufferTest {

    @Test
    public void keepsBytesInOrderAndLockFrameShowsTheHead() {
        AudioFrameBuffer buffer = new AudioFrameBuffer();
        assertTrue(buffer.init(0));
        assertFalse(buffer.init(1));

        byte[] chunk = new byte[3000];
        for (int i = 0; i < chunk.length; i++) {
            chunk[i] = (byte) i;
        }
        buffer.write(chunk, 3000);
        buffer.write(chunk, 3000); // grows past the first capacity
        assertEquals(6000, buffer.size());

        assertArrayEquals(new byte[] {0, 1, 2}, buffer.read(3, false));
        assertArrayEquals(new byte[] {0, 1, 2}, buffer.read(3, true));
        buffer.consume(2997);
        assertEquals(3000, buffer.size());

        AudioFrameBuffer.AudioFrame frame = buffer.lockFrame();
        assertEquals(0, frame.data[0]);
        assertEquals(9, frame.data[9]);
        buffer.unlockFrame();
        buffer.unlockFrame(); // a second unlock, as DeviceManager's error path does, is harmless
        assertEquals(3000, buffer.size());

        assertNull(buffer.read(3001, true));
        buffer.consume(10);
        byte[] rest = buffer.drain();
        assertEquals(2990, rest.length);
        assertEquals(10, rest[0]);
        assertEquals(0, buffer.size());
    }
}

/*
 * Checks FaceUnityFilter's lazy loading of effect bundles into its private m_items array, which
 * the helpers read by reflection: slot 0 holds the effect and slot 2 the gesture item, and 0 means
 * nothing is loaded. Until an effect is set, a draw returns its input texture and the preview
 * frame is not used. Setting a path loads nothing until the next draw. A camera change or a pause
 * makes the next draw load a new, different handle, and a missing file leaves the slot at 0 and is
 * tried again on later frames.
 */
package com.dravilix.encoder.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FaceUnityFilterTest {

    private static int effectItem(FaceUnityFilter filter) throws Exception {
        return item(filter, 0);
    }

    /**
     * The array is read afresh on each call, so the value returned is the handle held at that
     * moment.
     */
    private static int item(FaceUnityFilter filter, int slot) throws Exception {
        Field items = FaceUnityFilter.class.getDeclaredField("m_items");
        items.setAccessible(true);
        return ((int[]) items.get(filter))[slot];
    }

    @Test
    public void passesThroughUntilSetThenLoadsEffectLazilyAndReloads() throws Exception {
        FaceUnityFilter filter = new FaceUnityFilter(RuntimeEnvironment.getApplication());
        filter.init();
        AtomicInteger used = new AtomicInteger();
        filter.setOnPreviewFrameUsedCallback(frame -> used.incrementAndGet());
        // 16 * 16 * 3 / 2 = 384 bytes, one 4:2:0 YUV frame of 16x16.
        filter.setCurrentFrame(new byte[16 * 16 * 3 / 2], 16, 16);

        // With no effect set, the draw hands back input texture 7 and the frame callback is not
        // called.
        assertEquals(7, filter.onDrawFrame(7, null, null));
        assertEquals(0, used.get());

        File bundle = File.createTempFile("effect", ".bundle");
        bundle.deleteOnExit();
        Files.write(bundle.toPath(), new byte[]{1, 2, 3});
        filter.setEffect(bundle.getPath(), true);
        // setEffect only records the path; the slot stays 0 until a draw runs.
        assertEquals(0, effectItem(filter));
        assertEquals(7, filter.onDrawToTexture(7));
        // The draw that loads the effect uses the preview frame once.
        assertEquals(1, used.get());
        int loaded = effectItem(filter);
        assertNotEquals(0, loaded);
        filter.onDrawFrame(7, null, null);
        // A later draw keeps the handle that is already loaded instead of loading it again.
        assertEquals(loaded, effectItem(filter));

        filter.onCameraChanged(true);
        // A camera change empties the slot at once, before any draw.
        assertEquals(0, effectItem(filter));
        filter.onDrawFrame(7, null, null);
        int afterCamera = effectItem(filter);
        assertNotEquals(0, afterCamera);

        filter.onPause();
        filter.onDrawFrame(7, null, null);
        int afterPause = effectItem(filter);
        assertNotEquals(0, afterPause);
        // After a pause the next draw loads a handle that differs from the one loaded after the
        // camera change.
        assertNotEquals(afterCamera, afterPause);

        // A missing file leaves the slot empty, and the load is tried again on later frames.
        File other = new File(bundle.getPath() + ".next");
        filter.setEffect(other.getPath(), true);
        filter.onDrawFrame(7, null, null);
        // The file does not exist yet, so the draw leaves the slot empty.
        assertEquals(0, effectItem(filter));
        Files.write(other.toPath(), new byte[]{4});
        other.deleteOnExit();
        filter.onDrawFrame(7, null, null);
        assertNotEquals(0, effectItem(filter));
    }

    @Test
    public void gestureItemIsLoadedAgainAfterCameraSwitchAndPause() throws Exception {
        FaceUnityFilter filter = new FaceUnityFilter(RuntimeEnvironment.getApplication());
        filter.init();
        File gesture = File.createTempFile("gesture", ".bundle");
        gesture.deleteOnExit();
        Files.write(gesture.toPath(), new byte[]{1});
        filter.setGestureEffect(gesture.getPath(), true);
        // The gesture bundle also loads on the first draw after it is set, into slot 2.
        filter.onDrawFrame(7, null, null);
        int loaded = item(filter, 2);
        assertNotEquals(0, loaded);

        filter.onCameraChanged(false);
        filter.onDrawFrame(7, null, null);
        int afterCamera = item(filter, 2);
        assertNotEquals(0, afterCamera);
        // A camera change with false also leads to a new handle on the next draw.
        assertNotEquals(loaded, afterCamera);

        filter.onPause();
        filter.onDrawFrame(7, null, null);
        assertNotEquals(0, item(filter, 2));
        assertNotEquals(afterCamera, item(filter, 2));
    }
}

/*
 * Checks that the filter factory is refused while the licence refuses, and that each effect
 * filter, built directly, works in a YfFilterContainer. Each filter gets a GL program when it is
 * added, the chain returns one stable texture at one size and a different one after a resize,
 * removal by index releases the filter, and destroy uninitialises every filter, including the
 * watermark's mark texture.
 */
package com.dravilix.encoder.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.dravilix.encoder.filter.utils.OpenGlUtils;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class YfFilterFactoryTest {
    @Test
    public void factoryRefusedWhileTheLicenceRefuses() {
        // The Factory constructor itself throws IllegalAccessException, so no filter can come from
        // it under the licence check.
        assertThrows(IllegalAccessException.class,
                () -> new YfFilterFactory.Factory(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void everyFilterRunsThroughTheChain() {
        YfWaterMarkFilter waterMark = new YfWaterMarkFilter();
        // A 16x8 watermark bitmap placed at 4,4; its texture is checked after the first draw.
        waterMark.setWaterMark(Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888), 4, 4);
        List<BaseFilter> filters = Arrays.asList(new YfWaveFilter(), new YfWhirlpoolFilter(),
                new YfTartanFilter(), new YfSoulDazzleFilter(), new YfMirrorFilter(),
                new YfBlackMagicFilter(), new YfShakeFilter(), new YfMultiWindowFilter(),
                new YfGifFilter(), waterMark);

        YfFilterContainer chain = new YfFilterContainer();
        chain.init();
        for (int i = 0; i < filters.size(); i++) {
            // Indices run from 1 to 10, so removeFilter(3) below takes the third filter,
            // filters.get(2).
            filters.get(i).setIndex(i + 1);
            chain.addFilter(filters.get(i));
            assertTrue(filters.get(i).isInitialized());
            // A program id of 0 would mean no GL program was built for the filter.
            assertNotEquals(0, filters.get(i).mGLProgId);
        }
        // the container's own output filter ends the chain
        assertEquals(11, chain.getFilters().size());

        chain.onInputSizeChanged(64, 32);
        chain.onDisplaySizeChanged(64, 32);
        int first = chain.onDrawFrame(50);
        assertNotEquals(-1, first);
        assertNotEquals(50, first);
        // Drawing again at the same size returns the same texture.
        assertEquals(first, chain.onDrawFrame(50));
        assertNotEquals(OpenGlUtils.NO_TEXTURE, waterMark.mMarkTexture);

        // new framebuffers for the new size: the chain hands back another texture
        chain.onInputSizeChanged(32, 64);
        int resized = chain.onDrawFrame(50);
        assertNotEquals(first, resized);
        assertNotEquals(-1, resized);

        // After the removal 10 filters are listed: 9 effects and the container's output filter.
        assertFalse(chain.removeFilter(3));
        assertFalse(filters.get(2).isInitialized());
        assertEquals(10, chain.getFilters().size());
        assertFalse(chain.getFilters().contains(filters.get(2)));
        // The size is set again after the removal before the next draw.
        chain.onInputSizeChanged(32, 64);
        assertNotEquals(-1, chain.onDrawFrame(50));

        chain.destroy();
        for (BaseFilter filter : chain.getFilters()) {
            assertFalse(filter.isInitialized());
        }
        // destroy also frees the watermark's texture, resetting it to NO_TEXTURE.
        assertEquals(OpenGlUtils.NO_TEXTURE, waterMark.mMarkTexture);
    }
}

/*
 * Drives OutputSurface by hand through a frame cycle: onFrameAvailable, then awaitFrame, then
 * drawFrame with a timestamp. Every frame passes through the filter chain and is handed to the
 * encode callback as RGBA at the initialized size. A filter with render sections is switched in
 * only at times inside one of them. The test also checks that setFilters sorts and merges touching
 * sections.
 */
package com.dravilix.encoder.effect.output;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.dravilix.encoder.filter.BaseFilter;
import com.dravilix.encoder.filter.entity.TimeSection;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OutputSurfaceTest {

    /**
     * Counts how many times the chain actually draws it.
     */
    static class Counting extends BaseFilter {
        int draws;

        @Override
        public int onDrawFrame(int textureId, FloatBuffer cube, FloatBuffer texture) {
            draws++;
            return super.onDrawFrame(textureId, cube, texture);
        }
    }

    @Test
    public void drawsEachFrameThroughTheChainAndSwitchesSectionFilters() {
        OutputSurface surface = new OutputSurface();
        // 64x32, so each encoded frame is 64*32*4 = 8192 RGBA bytes.
        surface.initialize(64, 32);
        List<long[]> encoded = new ArrayList<>();
        surface.setEncodeCallback((data, width, height, timeUs) ->
                encoded.add(new long[]{data.length, width, height, timeUs}));
        surface.setEncodeEnabled(true);

        Counting always = new Counting();
        always.setIndex(1);
        Counting sectioned = new Counting();
        sectioned.setIndex(2);
        // The sections are out of order, and 1000-2000 and 2000-3000 touch each other.
        sectioned.setRenderSections(new ArrayList<>(Arrays.asList(
                new TimeSection(2000, 3000), new TimeSection(1000, 2000), new TimeSection(5000, 6000))));
        surface.setFilters(Arrays.asList(always, sectioned));
        // After setFilters the touching pair has been merged into 1000-3000, leaving two sections
        // with the first ending at 3000.
        assertEquals(2, sectioned.getRenderSections().size());
        assertEquals(3000, sectioned.getRenderSections().get(0).getEnd());

        long[] stamps = {0, 1000, 3000, 3001, 5500};
        // Both ends are inclusive: 1000 and 3000 switch the filter in, 3001 falls outside, and
        // 5500 lies inside 5000-6000.
        boolean[] added = {false, true, true, false, true};
        for (int i = 0; i < stamps.length; i++) {
            // Each draw needs a frame signalled first; awaitFrame takes that signal before
            // drawFrame renders at the given time.
            surface.onFrameAvailable(null);
            surface.awaitFrame();
            surface.drawFrame(stamps[i]);
            assertEquals("at " + stamps[i], added[i], sectioned.isAdded());
            // Each frame is encoded at the surface size and with the time passed to drawFrame.
            assertArrayEquals(new long[]{64 * 32 * 4, 64, 32, stamps[i]}, encoded.get(i));
        }
        assertEquals(5, always.draws);
        // The sectioned filter drew only on the three frames where it was switched in, while the
        // other filter drew all five.
        assertEquals(3, sectioned.draws);
        surface.release();
    }
}

/*
 * Checks that YfFilterContainer orders its filters, initialises each one as it is added and passes
 * textures through framebuffers from one filter to the next. Recorder subclasses BaseFilter to log
 * the texture each draw receives, so the tests can follow the chain: the first filter gets the
 * source texture and each later filter gets a new one. The tests also check that a filter flagged
 * to output a frame is moved to the end, that nothing is drawn before an input size is known, how
 * removal by index behaves, and that a filter added late is sized at once.
 */
package com.dravilix.encoder.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class YfFilterContainerTest {

    /** Records the texture each draw reads. */
    static class Recorder extends BaseFilter {
        final List<Integer> inputs = new ArrayList<>();

        /**
         * The index is the key removeFilter uses, and the two flags decide where the filter sits
         * and whether it keeps its effect.
         */
        Recorder(int index, boolean keepEffect, boolean outputFrame) {
            setIndex(index);
            mNeedKeepEffect = keepEffect;
            enableNeedDrawOutputFrame(outputFrame);
        }

        @Override
        public int onDrawFrame(int textureId, FloatBuffer cube, FloatBuffer texture) {
            inputs.add(textureId);
            return super.onDrawFrame(textureId, cube, texture);
        }
    }

    @Test
    public void chainsFiltersThroughFramebuffersAndRemovesByIndex() {
        YfFilterContainer chain = new YfFilterContainer();
        chain.init();
        Recorder output = new Recorder(1, false, true);
        Recorder plain = new Recorder(2, false, false);
        Recorder keep = new Recorder(3, true, false);
        chain.addFilter(output);
        chain.addFilter(plain);
        chain.addFilter(keep);
        // addFilter initialises each filter as it is added.
        assertTrue(plain.isInitialized());
        // The output-frame filter was added first but is placed after the others.
        assertEquals(Arrays.asList(plain, keep, output), chain.getFilters());
        // With no input size set there are no framebuffers, and the draw returns -1.
        assertEquals(-1, chain.onDrawFrame(50));

        chain.onInputSizeChanged(64, 32);
        int result = chain.onDrawFrame(50);
        // Only the first filter receives the source texture 50; each filter after it reads a
        // different texture.
        assertEquals(Arrays.asList(50), plain.inputs);
        int afterPlain = keep.inputs.get(0);
        int afterKeep = output.inputs.get(0);
        assertNotEquals(50, afterPlain);
        assertNotEquals(afterPlain, afterKeep);
        assertNotEquals(afterKeep, result);
        // The last preview result is the texture handed to the output-frame filter.
        assertEquals(afterKeep, chain.getLastPreviewResult());

        // Without an output-frame filter the container's own output filter ends the chain.
        assertFalse(chain.removeFilter(1));
        assertFalse(output.isInitialized());
        assertEquals(3, chain.getFilters().size());
        assertFalse(chain.getFilters().contains(output));
        // Two filters are counted for drawing while three are listed, one of them the container's
        // own output filter.
        assertEquals(2, chain.getDrawFilterCount());

        // A FaceUnity filter with nothing set hands its input on to the next filter.
        FaceUnityFilter faceUnity = new FaceUnityFilter(RuntimeEnvironment.getApplication());
        faceUnity.setIndex(4);
        chain.addFilter(faceUnity);
        chain.onInputSizeChanged(64, 32);
        chain.onDrawFrame(60);
        // plain still gets 60 as input, so the FaceUnity filter with nothing set changes nothing
        // before it.
        assertEquals(Integer.valueOf(60), plain.inputs.get(1));
        assertTrue(chain.removeFilter(4));
        // Removing an index that no filter has returns false.
        assertFalse(chain.removeFilter(99));
    }

    @Test
    public void aFilterAddedToASizedChainIsSizedAndDrawn() {
        YfFilterContainer chain = new YfFilterContainer();
        chain.init();
        chain.addFilter(new Recorder(1, false, false));
        chain.onDisplaySizeChanged(128, 64);
        chain.onInputSizeChanged(64, 32);
        Recorder late = new Recorder(2, false, false);
        // This filter is added after both sizes are set and without another onInputSizeChanged.
        chain.addFilter(late);
        chain.onDrawFrame(50);
        assertEquals(1, late.inputs.size());
        assertEquals(64, late.mInputWidth);
        // The late filter got the input width of 64 and the display width of 128 when it was
        // added.
        assertEquals(128, late.mOutputWidth);
    }
}

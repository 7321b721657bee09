/*
 * Exercises TextureRenderView through its SurfaceTextureListener, which the tests call by hand to
 * play texture available, resized, updated and destroyed. Recorder callbacks capture the order and
 * sizes the view reports, and bound players show what the surface holder hands each kind of
 * player. Measurement is checked against video size, aspect mode, sample aspect and rotation. A
 * snapshot is expected to be written as a JPEG only after a frame update.
 */
package com.dravilix.player.extra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.Surface;
import android.view.TextureView;
import android.view.View.MeasureSpec;

import com.dravilix.player.widget.YfCloudPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class TextureRenderViewTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * JUnit builds a new test instance for each test method, so every test starts from a fresh
     * view.
     */
    private final TextureRenderView view = new TextureRenderView(RuntimeEnvironment.getApplication());

    /** The player an app would bind: shares the SurfaceTexture. */
    private static class TexturePlayer implements YfCloudPlayer, TextureMediaPlayer {
        /**
         * Holds the texture the holder set last; null at construction means the player brings none
         * and should receive the view's.
         */
        SurfaceTexture texture;
        SurfaceStateListener listener;
        /**
         * Stays null when the holder binds this as a texture player, which the test asserts.
         */
        Surface surface;

        TexturePlayer(SurfaceTexture texture) {
            this.texture = texture;
        }

        @Override public void setSurface(Surface surface) { this.surface = surface; }
        @Override public SurfaceTexture getSurfaceTexture() { return texture; }
        @Override public void setSurfaceTexture(SurfaceTexture st) { texture = st; }
        @Override public void setSurfaceListener(SurfaceStateListener l) { listener = l; }
    }

    /**
     * Logs each callback as text, with width x height for created and changed, and keeps the
     * holder from the latest created call.
     */
    private static class Recorder implements IRenderCallback {
        final List<String> events = new ArrayList<>();
        ISurfaceHolder holder;

        @Override public void onSurfaceCreated(ISurfaceHolder h, int w, int ht) {
            holder = h;
            events.add("created " + w + "x" + ht);
        }
        @Override public void onSurfaceChanged(ISurfaceHolder h, int f, int w, int ht) {
            events.add("changed " + w + "x" + ht);
        }
        @Override public void onSurfaceDestroyed(ISurfaceHolder h) { events.add("destroyed"); }
    }

    @Test
    public void playerIsBoundToTheSurfaceAndLateCallbacksAreReplayed() {
        Recorder early = new Recorder();
        view.addRenderCallback(early);
        TextureView.SurfaceTextureListener framework = view.getSurfaceTextureListener();
        SurfaceTexture texture = new SurfaceTexture(1);
        // Availability alone is reported as created at 0x0; the 640x360 size reaches this early
        // callback only through the size-changed call below.
        framework.onSurfaceTextureAvailable(texture, 640, 360);
        framework.onSurfaceTextureSizeChanged(texture, 640, 360);
        assertEquals(Arrays.asList("created 0x0", "changed 640x360"), early.events);

        Recorder late = new Recorder();
        // A callback added once the surface exists gets a replay: created and then changed, both
        // at the size last reported.
        view.addRenderCallback(late);
        assertEquals(Arrays.asList("created 640x360", "changed 640x360"), late.events);
        assertSame(texture, late.holder.getSurfaceTexture());

        // A plain player gets a Surface on the view's texture.
        Surface[] given = new Surface[1];
        // The lambda acts as a plain player whose only method receives the Surface.
        late.holder.bindToMediaPlayer(surface -> given[0] = surface);
        assertNotNull(given[0]);

        // A texture player without a texture takes the view's; one with its own gives it back.
        TexturePlayer taker = new TexturePlayer(null);
        late.holder.bindToMediaPlayer(taker);
        assertSame(texture, taker.texture);
        assertNotNull(taker.listener);
        // Bound as a texture player, it gets the texture and a listener but never a Surface.
        assertEquals(null, taker.surface);
        SurfaceTexture own = new SurfaceTexture(2);
        late.holder.bindToMediaPlayer(new TexturePlayer(own));
        // The view now shows the player's own texture in place of the one the framework gave it.
        assertSame(own, view.getSurfaceTexture());

        // Destroyed: the texture is kept (not released by the framework) and put back on reattach.
        assertFalse(framework.onSurfaceTextureDestroyed(texture));
        assertEquals("destroyed", early.events.get(2));
        // On reattach with a new texture 3, the view restores the texture passed to destroyed
        // rather than texture 3 or the player's, and the early callback logs nothing further.
        framework.onSurfaceTextureAvailable(new SurfaceTexture(3), 640, 360);
        assertSame(texture, view.getSurfaceTexture());
        assertEquals(3, early.events.size());
    }

    /**
     * Measures with exact specs and compares a single WxH string, so a failure shows both
     * dimensions at once.
     */
    private void measure(int width, int height, int expectedWidth, int expectedHeight) {
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        assertEquals(expectedWidth + "x" + expectedHeight,
                view.getMeasuredWidth() + "x" + view.getMeasuredHeight());
    }

    @Test
    public void videoSizeAspectAndRotationSetTheMeasuredSize() {
        // With no video size yet, the view takes the full 800x800.
        measure(800, 800, 800, 800);
        view.setVideoSize(1600, 900);
        // The default fit keeps 1600:900; a width of 800 gives a height of 800*900/1600 = 450.
        measure(800, 800, 800, 450);
        view.setAspectRatio(IRenderView.AR_ASPECT_FILL_PARENT);
        // Fill keeps the ratio but covers the parent: the height is 800 and the width is
        // 800*1600/900, about 1422.2, measured as 1422.
        measure(800, 800, 1422, 800);
        view.setAspectRatio(IRenderView.AR_MATCH_PARENT);
        measure(800, 800, 800, 800);
        view.setAspectRatio(IRenderView.AR_ASPECT_FIT_PARENT);
        view.setVideoSampleAspectRatio(3, 4);
        // A sample aspect of 3:4 narrows the display width to 1600*3/4 = 1200, giving a 1200x900
        // frame; fitted to a width of 800, the height is 600.
        measure(800, 800, 800, 600);
        // Rotated a quarter turn, the view's width lies along the parent's height.
        view.setVideoRotation(90);
        // On screen the 4:3 frame turns 3:4; fitting 900 wide by 1200 tall into 800x400 scales by
        // 1/3 to 300 across and 400 down, which the unrotated view measures as 400x300.
        measure(800, 400, 400, 300);
        // Unspecified specs give the natural display size, 1200x900 after the sample aspect.
        view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(1200, view.getMeasuredWidth());
        assertEquals(900, view.getMeasuredHeight());
    }

    @Test
    public void snapshotIsWrittenAsJpegOnceAFrameIsReady() {
        File dir = tmp.getRoot();
        List<String> results = new ArrayList<>();
        // Laid out, then given its texture and told, as the framework does on the first draw.
        view.layout(0, 0, 64, 36);
        SurfaceTexture texture = new SurfaceTexture(1);
        view.setSurfaceTexture(texture);
        TextureView.SurfaceTextureListener framework = view.getSurfaceTextureListener();
        framework.onSurfaceTextureAvailable(texture, 64, 36);

        view.saveSnapshot(dir.getPath(), "shot", results::add);
        // No frame has been drawn yet, so the request is answered with null at once.
        assertEquals(Arrays.asList((String) null), results);

        framework.onSurfaceTextureUpdated(texture);
        // Runs AsyncTask work inline, so the file is written during saveSnapshot; idling the main
        // looper then delivers the result.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        view.saveSnapshot(dir.getPath(), "shot", results::add);
        shadowOf(Looper.getMainLooper()).idle();
        File jpeg = new File(dir, "jpg/shot.jpg");
        // The path is the given directory plus jpg/shot.jpg.
        assertEquals(Arrays.asList(null, jpeg.getAbsolutePath()), results);
        assertTrue(jpeg.length() > 0);
    }
}

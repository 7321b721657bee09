/*
 * Walks ScreenCaptureManager through a full capture. The start is refused without permission,
 * permission is requested from an activity and granted through onActivityResult, and a start with
 * an empty ScreenInfo fails. The test then checks frames, pause, resume and stop. Listener events
 * become strings in a queue. grantedResult() builds the consent Intent an activity result would
 * carry, and drawScreen() reaches the manager's ImageReader and handler thread by reflection to
 * feed it a frame.
 */
package com.qiniu.pili.droid.streaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.ImageReader;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.IBinder;
import android.view.Surface;

import com.qiniu.pili.droid.streaming.screen.ScreenCapture;

import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/**
 * Native graphics: the legacy ImageReader hands out images without pixel planes.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class ScreenCaptureManagerTest {
    /**
     * Most events are reported synchronously and read with poll(); frames are awaited for up to 5
     * s.
     */
    private final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();

    private final ScreenCaptureListener listener = new ScreenCaptureListener() {
        @Override
        public void onStarted() {
            events.add("started");
        }

        @Override
        public void onError(int errorCode) {
            events.add("error " + errorCode);
        }

        @Override
        public void onFrame(ByteBuffer data, int width, int height, int format) {
            // remaining() gives the number of bytes in the frame buffer.
            events.add("frame " + width + "x" + height + " " + data.remaining());
        }

        @Override
        public void onStopped() {
            events.add("stopped");
        }
    };

    /** The system's consent: a result Intent holding a projection token. */
    private static Intent grantedResult() {
        Binder token = new Binder();
        IMediaProjection projection = new IMediaProjection.Default() {
            @Override
            public IBinder asBinder() {
                return token;
            }
        };
        // attachInterface makes queryLocalInterface on the token return this projection object
        // itself rather than a proxy.
        token.attachInterface(projection, "android.media.projection.IMediaProjection");
        Bundle extras = new Bundle();
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
        return new Intent().putExtras(extras);
    }

    /** Plays the mirrored screen: draws one image into the reader's surface and waits until it's handled. */
    private static void drawScreen(ScreenCaptureManager manager) {
        // The field names are read by reflection and must match the private fields of the manager
        // and its capture.
        Object capture = ReflectionHelpers.getField(manager, "capture");
        ImageReader reader = ReflectionHelpers.getField(capture, "imageReader");
        Surface surface = reader.getSurface();
        Canvas canvas = surface.lockCanvas(null);
        canvas.drawColor(Color.RED);
        surface.unlockCanvasAndPost(canvas);
        HandlerThread thread = ReflectionHelpers.getField(capture, "thread");
        // Idling the capture thread's looper runs the image-available handling before this
        // returns.
        shadowOf(thread.getLooper()).idle();
    }

    @Test
    public void capturesScreenWithPermissionPauseResumeStop() throws Exception {
        // A set-up activity to start the permission request from.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ScreenCaptureManager manager = new ScreenCaptureManager();
        ScreenInfo info = new ScreenInfo().setSize(64, 48).setDpi(160);

        manager.startCapture(info, listener);
        // Without a grant, the start fails at once.
        assertEquals("error " + ScreenCapture.ERROR_NO_PERMISSION, events.poll());

        manager.requestPermission(activity);
        assertEquals(ScreenCaptureManager.REQUEST_CODE, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        // A result for another request code is not taken.
        assertFalse(manager.onActivityResult(1, Activity.RESULT_OK, grantedResult()));
        assertTrue(manager.onActivityResult(ScreenCaptureManager.REQUEST_CODE, Activity.RESULT_OK, grantedResult()));
        manager.startCapture(new ScreenInfo(), listener);
        // An empty ScreenInfo makes the start fail, and the manager stays stopped.
        assertEquals("error " + ScreenCapture.ERROR_CAPTURE_FAILED, events.poll());
        assertFalse(manager.isRunning());

        manager.onActivityResult(ScreenCaptureManager.REQUEST_CODE, Activity.RESULT_OK, grantedResult());
        manager.startCapture(info, listener);
        assertEquals("started", events.poll());
        assertTrue(manager.isRunning());
        drawScreen(manager);
        // 64 x 48 pixels at 4 bytes each is 12288 bytes.
        assertEquals("frame 64x48 " + 64 * 48 * 4, events.poll(5, TimeUnit.SECONDS));

        manager.pauseCapture();
        drawScreen(manager);
        // drawScreen already ran the handler, so any frame would be queued by now; poll() finds
        // none while paused.
        assertNull(events.poll());
        manager.resumeCapture();
        drawScreen(manager);
        assertEquals("frame 64x48 " + 64 * 48 * 4, events.poll(5, TimeUnit.SECONDS));

        manager.stopCapture();
        // stopCapture reports stopped synchronously.
        assertEquals("stopped", events.poll());
        assertFalse(manager.isRunning());
        // The projection served this capture; another needs permission again.
        manager.startCapture(info, listener);
        assertEquals("error " + ScreenCapture.ERROR_NO_PERMISSION, events.poll());
    }
}

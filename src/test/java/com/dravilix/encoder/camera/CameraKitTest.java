/*
 * Drives the CameraKit from CameraFactory against Robolectric's shadow camera. Before each test
 * two cameras are registered: the back one lists three preview sizes, three frame rates, torch
 * flash and zoom up to 10, and the front one reports no focus areas. A listener appends each open,
 * switch and close to the shared events list, so each test can check the order of lifecycle calls
 * at its end. One test walks through open, preview, frame callbacks, flash, focus, exposure, zoom,
 * frame rate, switch and close. The other checks that the controls return false before opening,
 * after closing, and where the front camera lacks a feature.
 */
package com.dravilix.encoder.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import com.dravilix.encoder.entity.Params;
import com.dravilix.encoder.utils.RecorderUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CameraKitTest {

    /**
     * Filled by the listener in call order: "opened" when onOpened gets newCamera true, "changed"
     * when it gets false, then "closed" or "error N".
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Read after the kit's calls to see what it wrote, such as the chosen frame rate or focus
     * areas, without going through the kit's getters.
     */
    private Camera.Parameters back;
    private Camera.Parameters front;
    private CameraKit kit;
    private Params params;

    /** The host's camera: 0 the back one with torch and zoom, 1 the front one without. */
    @Before
    public void setUp() {
        // Ids 0 and 1 are the only cameras the shadow knows about in each test.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        // Supported values are set as comma-separated parameter strings; the 1280x720 entry lets
        // the requested size be met exactly on the back camera, while 24 fps is missing from the
        // rate list.
        back = parameters(0);
        back.set("preview-size-values", "320x240,640x480,1280x720");
        back.set("preview-frame-rate-values", "15,20,30");
        back.set("flash-mode-values", "off,torch");
        back.set("flash-mode", "off");
        back.set("zoom-supported", "true");
        back.set("max-zoom", "10");
        front = parameters(1);
        // With zero focus areas, the second test expects setFocusArea to be refused on the front
        // camera.
        front.set("max-num-focus-areas", "0");
        // RecorderUtil is pointed at a cache subdirectory before the kit is fetched and given its
        // listener.
        RecorderUtil.initRecordUtil(new File(RuntimeEnvironment.getApplication().getCacheDir(), "rec").getPath());

        kit = CameraFactory.getCameraKit();
        kit.setCameraListener(new CameraKit.CameraListener() {
            @Override
            public void onOpened(CameraKit k, boolean newCamera) {
                // newCamera tells a first open apart from a switch; the facing is read from the
                // kit at the moment of the call.
                events.add((newCamera ? "opened " : "changed ") + (k.isFrontCamera() ? "front" : "back"));
            }

            @Override
            public void onClosed() {
                events.add("closed");
            }

            @Override
            public void onError(int error) {
                events.add("error " + error);
            }
        });
        // These params ask for 1280x720 at 24 fps; both tests reuse the same object for
        // applyParams and switchParams.
        params = new Params();
        params.setPreviewWidth(1280);
        params.setPreviewHeight(720);
        params.setFrameRate(24);
    }

    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    /** The host keeps one Parameters per camera id, the one each later open of that id gets. */
    private static Camera.Parameters parameters(int id) {
        // Opening and releasing at once only fetches the Parameters, so the camera is free again
        // for the kit to open.
        Camera camera = Camera.open(id);
        Camera.Parameters p = camera.getParameters();
        camera.release();
        return p;
    }

    private Camera openCamera() {
        // Reads the kit's private "camera" field by reflection, so it returns whichever Camera is
        // open now; after a switch that is the new one, which is why the test saves the old one
        // first.
        return ReflectionHelpers.getField(kit, "camera");
    }

    @Test
    public void previewSwitchControlsFramesAndClose() {
        // Nothing chose the front camera, so applyParams opens the back one and fires "opened
        // back".
        assertTrue(kit.applyParams(params));
        assertFalse(kit.isFrontCamera());
        assertArrayEquals(new int[] {1280, 720}, kit.getPreviewSize());
        // 24 is not supported: the highest rate below it
        assertEquals(20, back.getPreviewFrameRate());
        assertFalse(kit.isPreviewing());

        // After startPreview with a texture, both the kit and the shadow report a running preview
        // at once.
        kit.startPreview(new SurfaceTexture(1));
        assertTrue(kit.isPreviewing() && kit.isPreviewReady());
        assertTrue(shadowOf(openCamera()).isPreviewing());

        final List<byte[]> frames = new ArrayList<>();
        // The callback hands each buffer straight back with addCallbackBuffer, so the shadow's
        // buffer list grows by one per frame: three queued up front, then the returned one as the
        // fourth.
        kit.setFrameCallback(new CameraKit.CameraFrameCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                frames.add(data);
                kit.addCallbackBuffer(data);
            }
        }, params);
        List<byte[]> buffers = shadowOf(openCamera()).getAddedCallbackBuffers();
        assertEquals(3, buffers.size());
        // The buffer holds 1.5 bytes per pixel: 1280*720*3/2 = 1,382,400, and getFrameSize reports
        // width, height and that length.
        assertEquals(1280 * 720 * 3 / 2, buffers.get(0).length);
        assertArrayEquals(new int[] {1280, 720, 1280 * 720 * 3 / 2}, kit.getFrameSize());
        byte[] frame = buffers.get(0);
        shadowOf(openCamera()).invokePreviewCallback(frame);
        assertSame(frame, frames.get(0));
        // The same object at index 3 shows the delivered frame was queued again rather than a new
        // array.
        assertSame(frame, buffers.get(3));

        assertTrue(kit.isFlashSupported());
        assertTrue(kit.setFlash(true));
        assertTrue(kit.isFlashOn());
        assertTrue(kit.setFlash(false));
        assertFalse(kit.isFlashOn());

        // a 64x48 area around the preview's centre: x -50..50 of the camera's -1000..1000
        assertTrue(kit.setFocusArea(new Rect(608, 336, 672, 384)));
        assertEquals(new Rect(-50, -66, 50, 67), back.getFocusAreas().get(0).rect);
        assertEquals(new Rect(-50, -66, 50, 67), back.getMeteringAreas().get(0).rect);
        // Setting the area also sets matching metering areas and requests an autofocus.
        assertTrue(shadowOf(openCamera()).hasRequestedAutoFocus());

        // setUp sets no exposure limits, so these bounds come from the host's own Parameters.
        assertArrayEquals(new int[] {-6, 6}, kit.getExposureCompensationRange());
        assertTrue(kit.setExposure(-6));
        assertEquals(-6, back.getExposureCompensation());
        assertEquals(10, kit.getMaxZoom());
        // 10 equals max-zoom, the top of the allowed range.
        assertTrue(kit.setZoom(10));
        assertEquals(10, kit.getZoom());
        // Option 16 changes the frame rate by the same rule that turned 24 into 20: among 15, 20
        // and 30, the highest at or below 16 is 15.
        assertTrue(kit.setCameraOption(16));
        assertEquals(15, back.getPreviewFrameRate());

        Camera backCamera = openCamera();
        // switchParams releases the open camera, opens the other with the same params, restarts
        // the preview with three new buffers, and fires onOpened with newCamera false.
        assertTrue(kit.switchParams(params));
        assertTrue(shadowOf(backCamera).isReleased());
        assertTrue(kit.isFrontCamera());
        // the front camera lists 320x240 and 640x480 only: the 16:9 size asked for is not there
        assertArrayEquals(new int[] {640, 480}, kit.getPreviewSize());
        assertTrue(shadowOf(openCamera()).isPreviewing());
        assertEquals(3, shadowOf(openCamera()).getAddedCallbackBuffers().size());
        // 640*480*3/2 = 460,800 bytes, sized for the new preview rather than the old one.
        assertEquals(640 * 480 * 3 / 2, shadowOf(openCamera()).getAddedCallbackBuffers().get(0).length);

        Camera frontCamera = openCamera();
        // close releases the front camera; events then hold exactly one open, one switch and one
        // close.
        assertTrue(kit.close());
        assertTrue(shadowOf(frontCamera).isReleased());
        assertTrue(kit.isClosed());
        assertEquals(List.of("opened back", "changed front", "closed"), events);
    }

    @Test
    public void refusesWhatTheCameraLacksAndEverythingWhenClosed() {
        // Before applyParams no camera is open, so every control and close return false and no
        // listener call is made.
        assertFalse(kit.switchParams(params));
        assertFalse(kit.setFlash(true));
        assertFalse(kit.setExposure(0));
        assertFalse(kit.setZoom(0));
        assertFalse(kit.setFocusArea(new Rect(0, 0, 10, 10)));
        assertFalse(kit.setCameraOption(15));
        assertFalse(kit.close());

        // The facing is chosen before opening, so applyParams opens id 1.
        kit.setFrontCamera(true);
        assertTrue(kit.applyParams(params));
        assertTrue(kit.isFrontCamera() && kit.isInitialized());
        // The front camera lists no flash modes and no zoom, so flash is refused, max zoom is 0,
        // and zoom 1 lies above it.
        assertFalse(kit.isFlashSupported());
        assertFalse(kit.setFlash(true));
        assertEquals(0, kit.getMaxZoom());
        assertFalse(kit.setZoom(1));
        // 7 lies outside the front camera's exposure range and is refused.
        assertFalse(kit.setExposure(7));
        assertFalse(kit.setFocusArea(new Rect(0, 0, 10, 10)));

        // Once closed, the controls refuse again and switchParams does not reopen a camera.
        assertTrue(kit.close());
        assertFalse(kit.setExposure(0));
        assertFalse(kit.switchParams(params));
        // There is no "changed" entry: the refused switch made no listener call.
        assertEquals(List.of("opened front", "closed"), events);
    }
}

/*
 * Loads the default model through init and checks its status after loading, its box for one
 * coloured quadrant in a packed RGB frame and in a camera YUV frame, and the null it returns for
 * inputs it cannot run.
 */
package com.weldavo.ar;

import static com.weldavo.ar.Frames.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.NativeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.CameraStandIn;

/** AiEngine on the placeholder model, which boxes a quadrant whose colour is mostly red (class 0),
 *  green (1) or blue (2). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraStandIn.Session.class, CameraStandIn.Frame.class})
public class AiEngineTest {
    private static final float SCORE = 0.98201376f; // sigmoid(4), a fully saturated quadrant
    private NativeActivity activity;

    @Before public void setUp() {
        activity = Robolectric.buildActivity(NativeActivity.class).get();
        // The null-before-ready answer can only be checked while the model is not yet loaded, so
        // later setUps skip it.
        if (!AiEngine.isReady()) {
            assertNull("before the model is ready", AiEngine.detectFrame(new byte[64 * 64 * 3], 64, 64));
        }
        AiEngine.init(activity);
        await("the model", AiEngine::isReady);
    }

    @Test public void initLoadsTheModelFallingBackToTheCpu() {
        assertTrue(AiEngine.isReady());
        assertEquals("ready (cpu)", AiEngine.status());
    }

    @Test public void detectFrameBoxesTheColouredQuadrant() {
        // Quadrant 1 is the top right, so the box runs over x 0.5..1 and y 0..0.5, with class 0
        // for red.
        assertArrayEquals(new float[]{0.5f, 0f, 1f, 0.5f, SCORE, 0f},
            AiEngine.detectFrame(Frames.rgb(64, 48, 1, 255, 0, 0), 64, 48), 1e-5f);
        // A black frame gives an empty array, not null; null is kept for inputs that cannot run.
        assertEquals(0, AiEngine.detectFrame(new byte[64 * 48 * 3], 64, 48).length);
    }

    @Test public void detectFrameGivesNullForWhatItCannotRun() {
        assertNull(AiEngine.detectFrame(null, 64, 48));
        assertNull(AiEngine.detectFrame(new byte[64 * 48 * 3], 0, 48));
        assertNull(AiEngine.detectFrame(new byte[64 * 48 * 3], 64, 0));
        // 64 * 3 bytes is a single row, far short of the 64 * 48 * 3 that the stated size needs.
        assertNull("buffer shorter than its size", AiEngine.detectFrame(new byte[64 * 3], 64, 48));
    }

    @Test public void liveCameraDetectsTheColouredQuadrant() {
        Frames.addCamera(activity);
        AiEngine.startCamera();
        await("the camera to stream", () -> AiEngine.cameraActive() && CameraStandIn.streaming());
        // framesSeen must grow across detectThroughCamera, which shows the detection ran on a
        // camera frame.
        long seen = AiEngine.framesSeen();
        // BT.601 video-range blue: Y=41, U=240, V=110.
        float[] dets = Frames.detectThroughCamera(2, 41, 240, 110);
        assertTrue(AiEngine.framesSeen() > seen);
        // Quadrant 2 is the bottom left, so the box covers x 0..0.5 and y 0.5..1, with class 2 for
        // blue.
        assertArrayEquals(new float[]{0f, 0.5f, 0.5f, 1f, SCORE, 2f}, dets, 1e-5f);
        assertTrue(AiEngine.lastDetectionsMs() > 0);
        AiEngine.stopCamera();
        await("the camera to close", () -> !AiEngine.cameraActive());
    }
}

/*
 * Builds a tiny model file whose outputs are fixed per query, loads it into AiEngine, and checks
 * the detection rules on packed RGB frames and on camera frames. writeModel encodes each QUERIES
 * row so that its box never changes and its class 0 logit moves with frame brightness, so a black
 * frame and a white frame each give a known set of scores. setUp writes the file only while
 * AiEngine reports not ready, then calls init and waits. The camera tests stream YUV frames
 * through CameraStandIn, and tearDown waits for the camera to close before the next test.
 */
package com.weldavo.ar;

import static com.weldavo.ar.Frames.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NativeActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import standin.CameraStandIn;

/** AiEngine's detection rules, on a model this test writes into the files dir before init. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraStandIn.Session.class, CameraStandIn.Frame.class, CameraStandIn.Permission.class})
public class AiEngineRulesTest {
    // The normalisation constants the engine's input is taken to use; writeModel folds them into
    // each class 0 weight and bias so that they cancel out.
    private static final float[] MEAN = {0.485f, 0.456f, 0.406f}, STD = {0.229f, 0.224f, 0.225f};
    /** One query a row: box cx, cy, w, h; class 0 logit = base + gain * mean brightness (0..1);
     *  class 1 logit. The input is one pixel. */
    private static final float[][] QUERIES = {
        {0.5f, 0.5f, 0.2f, 0.2f, -3f, 6f, -9f},       // bright frames only: sigmoid(3)
        {0.5f, 0.5f, 0.2f, 0.2f, -3.2f, 6f, -9f},     // bright frames only: sigmoid(2.8)
        {0.5f, 0.5f, 0.5f, 0.5f, -0.65f, 0f, -9f},    // 0.343: under the threshold
        {0.5f, 0.5f, 0.5f, 0.5f, -0.6f, 0f, -9f},     // 0.354: just over it
        {0.5f, 0.5f, 0.5f, 0.5f, 0f, 0f, 2f},         // class 1 wins
        {0.95f, 0.05f, 0.3f, 0.3f, 1.5f, 0f, -9f},    // overhangs the top right: clipped
        {1.1f, 0.5f, 0.2f, 0.2f, 2.5f, 0f, -9f},      // outside once clipped: dropped
        {0.5f, 0.5f, 0.005f, 0.5f, 2.4f, 0f, -9f},    // under 0.01 wide: dropped
        {0.5f, 0.5f, 0.5f, 0.5f, 0.8f, 0f, -9f}, {0.5f, 0.5f, 0.5f, 0.5f, 0.7f, 0f, -9f},
        {0.5f, 0.5f, 0.5f, 0.5f, 0.6f, 0f, -9f}, {0.5f, 0.5f, 0.5f, 0.5f, 0.5f, 0f, -9f},
        {0.5f, 0.5f, 0.5f, 0.5f, 0.4f, 0f, -9f}, {0.5f, 0.5f, 0.5f, 0.5f, 0.3f, 0f, -9f},
        {0.5f, 0.5f, 0.5f, 0.5f, 0.2f, 0f, -9f}, {0.5f, 0.5f, 0.5f, 0.5f, 0.1f, 0f, -9f},
    };
    private NativeActivity activity;

    @Before public void setUp() throws Exception {
        activity = Robolectric.buildActivity(NativeActivity.class).get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // A model that is already loaded is left as it is, so the file only has to exist before
        // the init that first loads it.
        if (!AiEngine.isReady()) writeModel(new File(activity.getFilesDir(), "rfdetr_nano_fp16.tflite"));
        AiEngine.init(activity);
        // init may return before the model is ready, so this polls isReady every 20 ms for up to
        // ten seconds.
        await("the model", AiEngine::isReady);
    }

    @Test public void detectionsAreTheStrongestTwelveOverTheThresholdClippedToTheFrame() {
        // All-zero bytes are a black 32x24 frame, so each class 0 logit is just its base. Of the
        // 16 queries, rows 0 and 1 (sigmoid(-3) and sigmoid(-3.2)) and the 0.343 row fall under
        // 0.35, and the box past the right edge and the 0.005-wide box are dropped, leaving 11
        // detections of six floats each.
        float[] dark = AiEngine.detectFrame(new byte[32 * 24 * 3], 32, 24);
        assertEquals("11 over 0.35, the 0.343 one dropped, and the two off-frame boxes", 11 * 6, dark.length);
        // The strongest is query 4, where class 1 wins at logit 2; its box is 0.5 +- 0.25, so its
        // corners are 0.25 and 0.75. The layout is x1, y1, x2, y2, score, class.
        assertArrayEquals(new float[]{0.25f, 0.25f, 0.75f, 0.75f, sigmoid(2f), 1f}, slice(dark, 0), 1e-5f);
        // Query 5 spans x 0.8..1.1 and y -0.1..0.2, which clip to 0.8..1 and 0..0.2.
        assertArrayEquals(new float[]{0.8f, 0f, 1f, 0.2f, sigmoid(1.5f), 0f}, slice(dark, 1), 1e-5f);
        // The 0.354 query ranks eleventh and last, after the eight rows with logits 0.8 down to
        // 0.1.
        assertEquals(sigmoid(-0.6f), dark[10 * 6 + 4], 1e-5f);
        assertDescending(dark);

        // White gives a brightness of 1, so queries 0 and 1 reach logits 3 and 2.8, while the
        // gain-0 rows keep the same scores they had on black.
        float[] bright = AiEngine.detectFrame(Frames.rgb(32, 24, Frames.ALL, 255, 255, 255), 32, 24);
        // Queries 0, 1, 3, 4 and 5 qualify, along with the eight rows at 0.8..0.1, which makes 13.
        // The cap of 12 drops the lowest, sigmoid(-0.6), so sigmoid(0.1) ends up last.
        assertEquals("13 qualify, 12 are kept", 12 * 6, bright.length);
        // Query 0 at logit 3 now outranks query 4's sigmoid(2).
        assertEquals(sigmoid(3f), bright[4], 1e-5f);
        assertEquals("the weakest is the one cut", sigmoid(0.1f), bright[11 * 6 + 4], 1e-5f);
        assertDescending(bright);
    }

    // The same white and black images, sent once as RGB and once as camera YUV, must give exactly
    // equal detections (tolerance 0). Since this model gives different lists for white and black,
    // the two ends of the luma range are told apart.
    @Test public void cameraFramesAreReadAsBt601VideoRange() {
        Frames.addCamera(activity);
        AiEngine.startCamera();
        // Streaming means the engine's capture session has a repeating request, so sendFrame has a
        // surface to deliver to.
        await("the camera to stream", CameraStandIn::streaming);
        assertArrayEquals("Y=235, U=V=128 is white", AiEngine.detectFrame(Frames.rgb(8, 8, Frames.ALL, 255, 255, 255), 8, 8),
            Frames.detectThroughCamera(Frames.ALL, 235, 128, 128), 0f);
        assertArrayEquals("Y=16 is black", AiEngine.detectFrame(new byte[8 * 8 * 3], 8, 8),
            Frames.detectThroughCamera(Frames.ALL, 16, 128, 128), 0f);
    }

    @Test public void startCameraWithNoCameraListedSaysSo() {
        // No addCamera here, so the camera service lists no camera.
        AiEngine.startCamera();
        await("the status", () -> "no camera found".equals(AiEngine.status()));
    }

    @Test public void cameraRefusedForWantOfPermissionOpensOnTheNextStartOnceGranted() {
        // The Permission shadow named in @Config makes opening a camera throw SecurityException
        // while CAMERA is denied; setUp had granted it.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        Frames.addCamera(activity);
        AiEngine.startCamera();
        await("the status", () -> "camera permission denied".equals(AiEngine.status()));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Only the grant changes between the two starts, so this start has to succeed on the
        // permission alone.
        AiEngine.startCamera();
        await("the camera to open", AiEngine::cameraActive);
    }

    @Test public void stopCameraBeforeTheDeviceHasOpenedLeavesNoCameraOpen() {
        // No camera is listed yet. This pair only has to create the AiEngine-cam looper, which
        // findFirst().get() below needs.
        AiEngine.startCamera();
        AiEngine.stopCamera();
        ShadowLooper camera = shadowOf(ShadowLooper.getAllLoopers().stream()
            .filter(l -> l.getThread().getName().equals("AiEngine-cam")).findFirst().get());
        // Drain the first pair's work, then pause the looper so that the next start and stop queue
        // up behind each other.
        camera.idle();
        camera.pause();
        Frames.addCamera(activity);
        AiEngine.startCamera();
        AiEngine.stopCamera();
        // The queued start and stop now run in order, with the stop reaching a device that is
        // still opening; nothing may stay open afterwards.
        camera.unPause();
        camera.idle();
        assertFalse(AiEngine.cameraActive());
    }

    @After public void tearDown() {
        AiEngine.stopCamera();
        // Each test ends with the camera stopped and closed, so the next test's startCamera begins
        // with nothing open.
        await("the camera to close", () -> !AiEngine.cameraActive());
    }

    private static void writeModel(File f) throws Exception {
        // 24 header bytes, then 24 floats per query: four box outputs of four floats each, and two
        // classes of four floats each.
        ByteBuffer b = ByteBuffer.allocate(24 + QUERIES.length * 6 * 4 * 4).order(ByteOrder.LITTLE_ENDIAN);
        // Four magic bytes followed by five little-endian ints; the fourth int is the query count.
        b.put("TFLD".getBytes("US-ASCII")).putInt(1).putInt(1).putInt(3).putInt(QUERIES.length).putInt(2);
        // Each box output gets zero weights on the three channels and its QUERIES value as its
        // last float, so the box comes out the same on every frame.
        for (float[] q : QUERIES) for (int k = 0; k < 4; k++) b.putFloat(0f).putFloat(0f).putFloat(0f).putFloat(q[k]);
        for (float[] q : QUERIES) {
            // The input is (v / 255 - MEAN) / STD: these weights read it back as brightness.
            float bias = q[4];
            // Worked for query 0: the weights are 2*STD[c] and the bias is -3 +
            // 2*(0.485+0.456+0.406) = -0.306. On white, each channel adds 2*(1 - MEAN[c]), 3.306
            // in all, for a logit of 3.0.
            for (int c = 0; c < 3; c++) { b.putFloat(q[5] / 3 * STD[c]); bias += q[5] / 3 * MEAN[c]; }
            // Class 0 ends with the folded bias. Class 1 has zero weights and q[6], so its logit
            // stays the same on every frame.
            b.putFloat(bias).putFloat(0f).putFloat(0f).putFloat(0f).putFloat(q[6]);
        }
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(b.array()); }
    }

    private static float sigmoid(float x) { return (float) (1 / (1 + Math.exp(-x))); }
    private static float[] slice(float[] dets, int i) { return Arrays.copyOfRange(dets, i * 6, i * 6 + 6); }
    private static void assertDescending(float[] dets) {
        // dets[i + 4] is the score of the detection starting at i and dets[i - 2] is the score of
        // the one before it, so equal scores pass.
        for (int i = 6; i < dets.length; i += 6) assertTrue(dets[i + 4] <= dets[i - 2]);
    }
}

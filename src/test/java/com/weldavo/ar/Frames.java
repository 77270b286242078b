package com.weldavo.ar;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.camera2.CameraManager;

import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowCameraCharacteristics;

import standin.CameraStandIn;

/** Frames and a camera for AiEngine, and waiting on its background threads. Quadrants: 0 top-left,
 *  1 top-right, 2 bottom-left, 3 bottom-right; ALL is the whole frame. */
final class Frames {
    static final int ALL = -1, CAM_W = 640, CAM_H = 480;

    private static boolean in(int quadrant, int x, int y, int w, int h) {
        return quadrant == ALL || quadrant == (2 * x >= w ? 1 : 0) + (2 * y >= h ? 2 : 0);
    }

    /** A packed RGB frame, black but for one quadrant of colour (r, g, b). */
    static byte[] rgb(int w, int h, int quadrant, int r, int g, int b) {
        byte[] f = new byte[w * h * 3];
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            if (!in(quadrant, x, y, w, h)) continue;
            int o = (y * w + x) * 3;
            f[o] = (byte) r; f[o + 1] = (byte) g; f[o + 2] = (byte) b;
        }
        return f;
    }

    /** Lists one camera, "0", with the camera service. */
    static void addCamera(Context context) {
        CameraManager cameras = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
    }

    /** Sends a camera frame, video-range black (Y=16, U=V=128) but for one quadrant of (Y, U, V),
     *  until AiEngine has run a detection on it, and returns what it polls then. */
    static float[] detectThroughCamera(int quadrant, int yv, int uv, int vv) {
        byte[] y = new byte[CAM_W * CAM_H], u = new byte[CAM_W * CAM_H / 4], v = new byte[u.length];
        for (int r = 0; r < CAM_H; r++) for (int c = 0; c < CAM_W; c++) {
            boolean on = in(quadrant, c, r, CAM_W, CAM_H);
            y[r * CAM_W + c] = (byte) (on ? yv : 16);
            int i = (r / 2) * (CAM_W / 2) + c / 2;
            u[i] = (byte) (on ? uv : 128); v[i] = (byte) (on ? vv : 128);
        }
        long before = AiEngine.lastDetectionsMs();
        await("a detection on the camera frame", () -> {
            if (AiEngine.lastDetectionsMs() != before) return true;
            CameraStandIn.sendFrame(CAM_W, CAM_H, y, u, v);
            return false;
        });
        return AiEngine.pollDetections();
    }

    static void await(String what, BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); sleep(20)) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
        }
    }

    private static void sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException e) { throw new RuntimeException(e); }
    }
}

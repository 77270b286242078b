/* Camera stand-in for the tests and the example, as Robolectric shadows named in their @Config: a
 * camera is a device. Robolectric opens the camera and configures the session but sends no frames,
 * and its images have no planes. Here, while a capture session has a repeating request, a frame
 * handed to sendFrame reaches that request's target surfaces, and the image acquired from their
 * ImageReader gets YUV_420_888 planes built from that frame: Y with rows padded past the width,
 * then U and V interleaved in one buffer (pixel stride 2), chroma subsampled 2x2. With Permission
 * named too, the camera service refuses to open a camera while the app lacks the CAMERA permission. */
package standin;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.os.Handler;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowImageReader;

public final class CameraStandIn {
    private static final int ROW_PAD = 64;
    private static volatile List<Surface> targets = Collections.emptyList();
    private static volatile Image.Plane[] planes;

    /** True while a capture session has a repeating request. */
    public static boolean streaming() { return !targets.isEmpty(); }

    /** Sends one width x height frame: y holds one byte a pixel, u and v one byte a 2x2 block, row
     *  by row. Returns false when no repeating request is running. */
    public static boolean sendFrame(int width, int height, byte[] y, byte[] u, byte[] v) {
        List<Surface> to = targets;
        if (to.isEmpty()) return false;
        int stride = width + ROW_PAD, cw = width / 2, ch = height / 2;
        ByteBuffer yb = ByteBuffer.allocateDirect(stride * height);
        for (int r = 0; r < height; r++) yb.put(r * stride, y, r * width, width);
        ByteBuffer uv = ByteBuffer.allocateDirect(stride * ch);
        for (int r = 0; r < ch; r++) {
            for (int c = 0; c < cw; c++) {
                uv.put(r * stride + 2 * c, u[r * cw + c]);
                uv.put(r * stride + 2 * c + 1, v[r * cw + c]);
            }
        }
        planes = new Image.Plane[]{plane(yb, stride, 1),
            plane(uv.slice(0, uv.capacity() - 1), stride, 2), plane(uv.slice(1, uv.capacity() - 1), stride, 2)};
        for (Surface s : to) s.unlockCanvasAndPost(s.lockCanvas(null));
        return true;
    }

    private static Image.Plane plane(final ByteBuffer buffer, final int rowStride, final int pixelStride) {
        return new Image.Plane() {
            @Override public int getRowStride() { return rowStride; }
            @Override public int getPixelStride() { return pixelStride; }
            @Override public ByteBuffer getBuffer() { return buffer; }
        };
    }

    /** Keeps the targets of the session's repeating request until the session closes. */
    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
    public static class Session extends ShadowCameraCaptureSessionImpl {
        @Implementation @Override
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback,
                Handler handler) throws CameraAccessException {
            targets = new ArrayList<Surface>(request.getTargets());
            return super.setRepeatingRequest(request, callback, handler);
        }

        @Implementation @Override
        protected void close() {
            targets = Collections.emptyList();
            super.close();
        }
    }

    /** An acquired image's planes are those of the latest frame sent. */
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class Frame extends ShadowImageReader.ShadowSurfaceImage {
        @Implementation
        protected Image.Plane[] getPlanes() { return planes.clone(); }
    }

    /** Opening a camera throws SecurityException while the CAMERA permission is not granted. */
    @Implements(CameraManager.class)
    public static class Permission extends ShadowCameraManager {
        @Implementation(minSdk = 35, maxSdk = 35) @Override
        protected CameraDevice openCameraDeviceUserAsync(String cameraId, CameraDevice.StateCallback callback,
                Executor executor, int uid, int oomScoreOffset, int rotationOverride) {
            if (RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) throw new SecurityException("no CAMERA permission");
            return super.openCameraDeviceUserAsync(cameraId, callback, executor, uid, oomScoreOffset, rotationOverride);
        }
    }
}

package com.weldavo.ar;

import android.app.Activity;
import android.app.NativeActivity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.tensorflow.lite.DataType;
import org.tensorflow.lite.Interpreter;
import org.tensorflow.lite.Tensor;
import org.tensorflow.lite.gpu.GpuDelegate;
import org.tensorflow.lite.gpu.GpuDelegateFactory;
import org.tensorflow.lite.nnapi.NnApiDelegate;

/* Live object detection for a NativeActivity: frames come from the regular
 * Android Camera2 API, inference runs through a TFLite RF-DETR Nano model, and
 * the latest detections are exposed as flat float arrays for polling. */
public class AiEngine {
    private static final String TAG = "AiEngine";
    private static final String MODEL_ASSET = "rfdetr_nano_fp16.tflite";

    private static volatile boolean sReady = false;
    private static volatile String sStatus = "idle";
    private static NativeActivity sActivity = null;
    private static Interpreter sItp = null;
    // ALL TFLite interpreter access goes through this lock (GPU delegate
    // contexts aren't safe for concurrent calls).
    private static final Object sItpLock = new Object();

    // Model input shape (and numeric type/quant params), discovered from the real
    // interpreter at load time — not assumed.
    private static int sInH, sInW, sInC;
    private static DataType sInType;
    private static float sInScale = 1f;
    private static int sInZero = 0;

    // Output tensor shapes read back off the real interpreter at load time:
    // slot 0 holds the boxes, slot 1 the class logits.
    private static int sNumQueries = 300;   // set from the boxes output [1, num_queries, 4]
    private static int sNumClasses  = 80;   // set from the logits output [1, num_queries, num_classes]
    private static DataType sBoxType;      // [1, Q, 4]
    private static DataType sLogitType;    // [1, Q, num_classes]
    private static float sBoxScale = 1f, sLogitScale = 1f;
    private static int   sBoxZero  = 0,  sLogitZero  = 0;
    /**
     * ImageNet per-channel statistics in R,G,B order, applied only to float input.
     */
    private static final float[] MEAN = {0.485f, 0.456f, 0.406f};
    private static final float[] STD  = {0.229f, 0.224f, 0.225f};

    private static final int CAM_W = 640, CAM_H = 480;
    private static final float SCORE_THRESH = 0.35f;
    private static final int MAX_DETS = 12;
    // Minimum gap between consecutive INFERENCES (not camera frames), so the
    // camera callback doesn't try to run the model on every frame.
    private static final long INFER_MIN_MS = 400;

    // Human-readable inference backend that actually initialized (visible in the
    // status so it's obvious at a glance which delegate is in use).
    private static String sDelegateUsed = "none";

    private static HandlerThread sCamThread = null;
    private static Handler sCamHandler = null;
    private static CameraDevice sCamera = null;
    private static CameraCaptureSession sSession = null;
    private static ImageReader sReader = null;
    private static volatile boolean sCamWanted = false;

    // up to MAX_DETS dets x [x0, y0, x1, y1, score, class_id], normalized 0..1 —
    // replaced as a whole array after each successful camera-frame inference.
    private static volatile float[] sLastDets = null;
    private static volatile long sLastDetsMs = 0, sLastInferMs = 0;
    private static volatile long sFramesSeen = 0;

    public static void init(NativeActivity activity) {
        if (sReady) return;
        sActivity = activity;
        sStatus = "loading model";
        new Thread(new Runnable() {
            public void run() {
                try {
                    MappedByteBuffer model = loadModel(sActivity);
                    synchronized (sItpLock) {
                        sItp = buildInterpreter(model);
                        readIOInfo();
                        // One throwaway warm-up inference on a small blank image,
                        // still under sItpLock (the lock covers all interpreter use).
                        detectLocked(new byte[64 * 64 * 3], 64, 64);
                    }
                    // Set only after the interpreter, IO info and warm-up have succeeded, so a
                    // reader that sees true finds them all in place.
                    sReady = true;
                    sStatus = "ready (" + sDelegateUsed + ")";
                    Log.i(TAG, "ready, delegate=" + sDelegateUsed);
                } catch (Throwable t) {
                    Log.w(TAG, "init failed: " + t);
                    sStatus = "unavailable (" + t.getClass().getSimpleName() + ")";
                    // Release anything partially initialized so isReady() stays false.
                    synchronized (sItpLock) {
                        if (sItp != null) {
                            try { sItp.close(); } catch (Throwable ignored) {}
                            sItp = null;
                        }
                    }
                }
            }
        }, "AiEngine-init").start();
    }

    /**
     * Both checks are needed; after a failed init, sItp is null again.
     */
    public static boolean isReady() { return sReady && sItp != null; }
    public static String status() { return sStatus; }

    /** Run one detection pass over an arbitrary RGB buffer (also what the camera
     * path calls internally). Serialized against every other interpreter call so
     * two threads can never overlap a run. Returns up to MAX_DETS dets x 6 floats
     * (xyxy_uv + score + class_id) or null if not ready or on failure. */
    public static float[] detectFrame(byte[] rgb, int w, int h) {
        // The buffer length is not checked here; a short buffer throws inside and is returned as
        // null.
        if (!isReady() || rgb == null || w <= 0 || h <= 0) return null;
        synchronized (sItpLock) {
            try { return detectLocked(rgb, w, h); }
            catch (Throwable t) { Log.w(TAG, "detect failed: " + t); return null; }
        }
    }

    /** Latest detection set ([] = none above threshold, null = nothing yet). */
    public static float[] pollDetections() { return sLastDets; }
    public static long lastDetectionsMs() { return sLastDetsMs; }

    public static void startCamera() {
        if (sCamWanted) return;
        sCamWanted = true;
        // The camera still opens before the model is ready; frames are counted but not run until
        // isReady().
        if (!isReady()) sStatus = "camera waiting for model";
        ensureCamThread();
        // Opening, state callbacks and frame callbacks all run on the one camera thread.
        sCamHandler.post(new Runnable() { public void run() { openCamera(); } });
    }
    public static void stopCamera() {
        sCamWanted = false;
        if (sCamHandler != null)
            sCamHandler.post(new Runnable() { public void run() { closeCamera(); } });
    }
    public static boolean cameraActive() { return sCamera != null; }
    /** Frames the camera callback has received — lets callers tell "no frames
     * arriving" apart from "frames arriving but detection itself is failing". */
    public static long framesSeen() { return sFramesSeen; }

    // ===== model loading =====
    private static MappedByteBuffer loadModel(NativeActivity activity) throws Exception {
        File cached = new File(activity.getFilesDir(), MODEL_ASSET);
        // The asset is copied once into the files directory so it can be mapped through a
        // FileChannel. A file under 1024 bytes is treated as missing and copied again. The copy
        // is written beside it and renamed once complete, so a cut-short copy is never mapped.
        if (!cached.exists() || cached.length() < 1024) {
            File part = new File(cached.getPath() + ".part");
            try (InputStream in = activity.getAssets().open(MODEL_ASSET);
                 FileOutputStream out = new FileOutputStream(part)) {
                byte[] buf = new byte[65536]; int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            }
            if (!part.renameTo(cached)) throw new Exception("model copy not renamed");
        }
        FileInputStream fin = new FileInputStream(cached);
        MappedByteBuffer model = fin.getChannel()
            .map(FileChannel.MapMode.READ_ONLY, 0, cached.length());
        // The mapping stays valid after the stream and its channel are closed.
        fin.close();
        return model;
    }

    // Inference backend preference order, logged-and-skipped on failure: GPU
    // delegate first, then NNAPI, then plain CPU.
    private static Interpreter buildInterpreter(MappedByteBuffer model) {
        // A delegate whose interpreter fails is closed, releasing its native resources.
        GpuDelegate gpu = null;
        try {
            // Allowing precision loss lets the GPU delegate compute in reduced precision.
            GpuDelegateFactory.Options go = new GpuDelegate.Options().setPrecisionLossAllowed(true);
            gpu = new GpuDelegate(go);
            Interpreter.Options o = new Interpreter.Options().addDelegate(gpu).setNumThreads(4);
            Interpreter it = new Interpreter(model, o);
            // Set only after the constructor succeeds, so a delegate that fails is never reported
            // in the status.
            sDelegateUsed = "gpu";
            return it;
        } catch (Throwable t) { Log.w(TAG, "gpu delegate failed: " + t); if (gpu != null) gpu.close(); }
        NnApiDelegate nn = null;
        try {
            nn = new NnApiDelegate();
            Interpreter.Options o = new Interpreter.Options().addDelegate(nn).setNumThreads(4);
            Interpreter it = new Interpreter(model, o);
            sDelegateUsed = "nnapi";
            return it;
        } catch (Throwable t) { Log.w(TAG, "nnapi failed: " + t); if (nn != null) nn.close(); }
        try {
            Interpreter.Options o = new Interpreter.Options().setNumThreads(4);
            sDelegateUsed = "cpu";
            return new Interpreter(model, o);
        } catch (Throwable t) { throw new RuntimeException("no interpreter backend", t); }
    }

    private static void readIOInfo() {
        Tensor in = sItp.getInputTensor(0);
        int[] s = in.shape(); // [1, H, W, C]
        sInH = s[1]; sInW = s[2]; sInC = s[3];
        sInType = in.dataType();
        // Quantization params are read only for non-float inputs; float keeps scale 1 and zero
        // point 0.
        if (sInType != DataType.FLOAT32) {
            Tensor.QuantizationParams qp = in.quantizationParams();
            sInScale = qp.getScale(); sInZero = qp.getZeroPoint();
        }
        // Two outputs: boxes [1, Q, 4] in slot 0, logits [1, Q, C] in slot 1.
        Tensor boxT = sItp.getOutputTensor(0), clsT = sItp.getOutputTensor(1);
        // The 300 and 80 defaults only matter before a model has loaded; from here on, both come
        // from the output shapes.
        sNumQueries = boxT.shape()[1];
        sNumClasses = clsT.shape()[2];
        sBoxType = boxT.dataType();
        sLogitType = clsT.dataType();

        if (sBoxType != DataType.FLOAT32) {
            Tensor.QuantizationParams qp = boxT.quantizationParams();
            sBoxScale = qp.getScale(); sBoxZero = qp.getZeroPoint();
        }
        if (sLogitType != DataType.FLOAT32) {
            Tensor.QuantizationParams qp = clsT.quantizationParams();
            sLogitScale = qp.getScale(); sLogitZero = qp.getZeroPoint();
        }
        Log.i(TAG, "model in=" + sInW + "x" + sInH + "x" + sInC + " " + sInType
            + " queries=" + sNumQueries + " classes=" + sNumClasses);
    }

    // ===== inference =====
    private static float[] detectLocked(byte[] rgb, int srcW, int srcH) {
        ByteBuffer inBuf = preprocess(rgb, srcW, srcH);

        int Q = sNumQueries, C = sNumClasses;
        // Outputs are either FLOAT32 or a quantized byte type; UINT8 is read
        // unsigned, any other byte type signed, then dequantized.
        boolean boxFloat   = (sBoxType   == DataType.FLOAT32);
        boolean logitFloat = (sLogitType == DataType.FLOAT32);

        // Output arrays are sized from the Q and C read at load time and must match the output
        // tensor shapes exactly.
        Object boxOut = boxFloat   ? new float[1][Q][4] : new byte[1][Q][4];
        Object clsOut = logitFloat ? new float[1][Q][C] : new byte[1][Q][C];
        Map<Integer, Object> outs = new HashMap<Integer, Object>();
        outs.put(0, boxOut);
        outs.put(1, clsOut);
        sItp.runForMultipleInputsOutputs(new Object[]{inBuf}, outs);

        float[][][] boxTmp   = new float[1][Q][4];
        float[][][] logitTmp = new float[1][Q][C];
        boolean boxU8   = (sBoxType   == DataType.UINT8);
        boolean logitU8 = (sLogitType == DataType.UINT8);
        // Float outputs are used directly; the freshly allocated temporary is discarded.
        if (boxFloat) boxTmp = (float[][][]) boxOut;
        else {
            byte[][][] bi = (byte[][][]) boxOut;
            for (int q = 0; q < Q; q++) for (int k = 0; k < 4; k++) {
                // Example: raw byte 0xC8 is 200 as UINT8, else -56. With zero point 128 and scale
                // 0.01, 200 dequantizes to 0.72.
                float v = boxU8 ? (bi[0][q][k] & 0xFF) : bi[0][q][k];
                boxTmp[0][q][k] = (v - sBoxZero) * sBoxScale;
            }
        }
        if (logitFloat) logitTmp = (float[][][]) clsOut;
        else {
            byte[][][] ci = (byte[][][]) clsOut;
            for (int q = 0; q < Q; q++) for (int k = 0; k < C; k++) {
                float v = logitU8 ? (ci[0][q][k] & 0xFF) : ci[0][q][k];
                logitTmp[0][q][k] = (v - sLogitZero) * sLogitScale;
            }
        }
        return postprocess(boxTmp[0], logitTmp[0], Q, C);
    }

    // Bilinear resize to the model input size + ImageNet mean/std normalization
    // (float input) or quantization (byte input).
    private static ByteBuffer preprocess(byte[] rgb, int srcW, int srcH) {
        boolean asFloat = (sInType == DataType.FLOAT32);
        boolean asU8    = (sInType == DataType.UINT8);
        int bytesPer = asFloat ? 4 : 1;
        // Sized from the discovered shape, but the loop writes exactly 3 values per pixel, so the
        // buffer is filled exactly only when sInC is 3.
        ByteBuffer buf = ByteBuffer.allocateDirect(sInH * sInW * sInC * bytesPer);
        // A direct buffer in native order is what the interpreter reads floats from without
        // conversion.
        buf.order(ByteOrder.nativeOrder());

        for (int y = 0; y < sInH; y++) {
            // Pixel centers are aligned. For example, with srcH=480 and sInH=240, y=0 samples sy =
            // 0.5*2 - 0.5 = 0.5, halfway between rows 0 and 1. When upscaling, sy can be negative;
            // (int) truncates toward zero and clamp01 makes fy 0, so the top edge just repeats row
            // 0.
            float sy = (y + 0.5f) * srcH / sInH - 0.5f;
            int y0 = clampi((int) sy, 0, srcH - 1);
            // On the last row y1 equals y0, so the edge repeats instead of reading past the
            // buffer.
            int y1 = Math.min(y0 + 1, srcH - 1);
            float fy = clamp01(sy - y0);
            for (int x = 0; x < sInW; x++) {
                float sx = (x + 0.5f) * srcW / sInW - 0.5f;
                int x0 = clampi((int) sx, 0, srcW - 1);
                int x1 = Math.min(x0 + 1, srcW - 1);
                float fx = clamp01(sx - x0);
                for (int c = 0; c < 3; c++) {
                    // rgb must be packed R,G,B, row-major, with at least srcW*srcH*3 bytes. & 0xFF
                    // reads each byte as 0..255.
                    float v00 = rgb[(y0 * srcW + x0) * 3 + c] & 0xFF;
                    float v01 = rgb[(y0 * srcW + x1) * 3 + c] & 0xFF;
                    float v10 = rgb[(y1 * srcW + x0) * 3 + c] & 0xFF;
                    float v11 = rgb[(y1 * srcW + x1) * 3 + c] & 0xFF;
                    float v = (v00 * (1 - fx) + v01 * fx) * (1 - fy)
                            + (v10 * (1 - fx) + v11 * fx) * fy; // bilinear, still 0..255
                    if (asFloat) {
                        float f = (v / 255f - MEAN[c]) / STD[c];
                        buf.putFloat(f);
                    } else {
                        // quantized: reverse the interpreter's own
                        // (q - zero_point) * scale mapping.
                        int q = Math.round(((v / 255f) / sInScale) + sInZero);
                        if (asU8) q = clampi(q, 0, 255); else q = clampi(q, -128, 127);
                        buf.put((byte) q);
                    }
                }
            }
        }
        // The puts advanced the position to the end; rewind so the interpreter reads from 0.
        buf.rewind();
        return buf;
    }

    // DETR-style postprocess: sigmoid scores, best class per query, score
    // threshold, then top-N by score — cxcywh in normalized 0..1 -> xyxy
    // clamped to 0..1.
    private static float[] postprocess(float[][] boxCxcywh, float[][] logits, int Q, int C) {
        List<float[]> kept = new ArrayList<float[]>();
        for (int q = 0; q < Q; q++) {
            float bestScore = -1e9f; int bestCls = -1;
            for (int c = 0; c < C; c++) {
                // Sigmoid per class, not softmax, so class scores need not sum to 1. A logit of 0
                // gives 0.5, and the 0.35 threshold corresponds to a logit of about -0.62.
                float s = 1f / ((float) Math.exp(-logits[q][c]) + 1f);
                if (s > bestScore) { bestScore = s; bestCls = c; }
            }
            // bestCls stays -1 only when C is 0, and such queries are skipped.
            if (bestScore < SCORE_THRESH || bestCls < 0) continue;
            float cx = boxCxcywh[q][0], cy = boxCxcywh[q][1];
            float w  = boxCxcywh[q][2], h  = boxCxcywh[q][3];
            // For example, cx=0.5 and w=0.4 give x0=0.3 and x1=0.7. Boxes that overhang the frame
            // are clipped here, before the size test.
            float x0 = clamp01(cx - w / 2f);
            float y0 = clamp01(cy - h / 2f);
            float x1 = clamp01(cx + w / 2f);
            float y1 = clamp01(cy + h / 2f);
            // The 0.01 minimum applies after clipping, so boxes lying mostly outside the frame are
            // dropped.
            if (x1 - x0 < 0.01f || y1 - y0 < 0.01f) continue; // degenerate
            kept.add(new float[]{x0, y0, x1, y1, bestScore, bestCls});
        }
        // Descending by score, so the MAX_DETS cap keeps the strongest detections.
        Collections.sort(kept, new Comparator<float[]>() {
            public int compare(float[] a, float[] b) { return Float.compare(b[4], a[4]); }
        });
        int n = Math.min(kept.size(), MAX_DETS);
        // The length is always a multiple of 6. It is zero, not null, when nothing qualifies.
        float[] out = new float[n * 6];
        for (int i = 0; i < n; i++) System.arraycopy(kept.get(i), 0, out, i * 6, 6);
        return out;
    }

    // ===== Camera2 =====
    private static void ensureCamThread() {
        if (sCamThread != null) return;
        sCamThread = new HandlerThread("AiEngine-cam");
        sCamThread.start();
        sCamHandler = new Handler(sCamThread.getLooper());
    }
    private static void requestCameraPermission() {
        try {
            final NativeActivity act = sActivity; if (act == null) return;
            act.runOnUiThread(new Runnable() { public void run() {
                try {
                    // Invoked reflectively on Activity; a failure is only logged.
                    Activity.class.getMethod("requestPermissions", String[].class, int.class)
                        .invoke(act, new String[]{"android.permission.CAMERA"}, 4242);
                } catch (Throwable ex) { Log.w(TAG, "perm request failed: " + ex); }
            }});
        } catch (Throwable t) { Log.w(TAG, "perm: " + t); }
    }
    private static String pickCamera(CameraManager cm) throws CameraAccessException {
        String fallback = null;
        for (String id : cm.getCameraIdList()) {
            // The first listed id is the fallback; the result is null only when no camera is
            // listed.
            if (fallback == null) fallback = id;
            try {
                CameraCharacteristics ccv = cm.getCameraCharacteristics(id);
                // Prefer a camera carrying Meta's camera_source vendor key when
                // present; otherwise fall back to the first camera.
                Integer src = ccv.get(new CameraCharacteristics.Key<Integer>(
                    "com.meta.extra_metadata.camera_source", Integer.class));
                if (src != null) return id;
            } catch (Throwable ignored) {}
        }
        return fallback;
    }

    private static void openCamera() {
        // Also prevents opening a second device while one is open.
        if (sCamera != null || sActivity == null) return;
        // The request does not wait for the user's answer. Without the permission, openCamera
        // below throws SecurityException.
        requestCameraPermission();
        try {
            CameraManager cm = (CameraManager) sActivity.getSystemService(Context.CAMERA_SERVICE);
            if (cm == null) { sStatus = "no camera service"; return; }
            String id = pickCamera(cm);
            if (id == null) { sStatus = "no camera found"; return; }
            // Read YUV frames and convert them to RGB ourselves (yuvToRgb).
            sReader = ImageReader.newInstance(CAM_W, CAM_H, ImageFormat.YUV_420_888, 2);
            sReader.setOnImageAvailableListener(sFrameListener, sCamHandler);
            try { cm.openCamera(id, sStateCb, sCamHandler); }
            catch (SecurityException se) {
                // No longer wanted, so a startCamera after the user grants the permission opens it.
                sCamWanted = false;
                sStatus = "camera permission denied"; Log.w(TAG, "camera denied"); closeCamera();
            }
        } catch (Throwable t) { sStatus = "camera error"; Log.w(TAG, "openCamera: " + t); }
    }

    private static final CameraDevice.StateCallback sStateCb = new CameraDevice.StateCallback() {
        public void onOpened(CameraDevice cam) {
            // stopCamera ran while the device was opening: its close found nothing to close.
            if (!sCamWanted) { cam.close(); return; }
            sCamera = cam;
            try {
                cam.createCaptureSession(Collections.<Surface>singletonList(sReader.getSurface()),
                    new CameraCaptureSession.StateCallback() {
                        public void onConfigured(CameraCaptureSession s) {
                            sSession = s;
                            try {
                                // The repeating request is built only once the session exists, and
                                // targets the reader surface alone.
                                CaptureRequest built = buildReq();
                                if (built != null) s.setRepeatingRequest(built, null, sCamHandler);
                            } catch (Throwable t) { Log.w(TAG, "repeating: " + t); }
                        }
                        public void onConfigureFailed(CameraCaptureSession s) {
                            sStatus = "camera session failed";
                        }
                    }, sCamHandler);
            } catch (Throwable t) { Log.w(TAG, "session: " + t); }
        }
        public void onDisconnected(CameraDevice cam) { closeCamera(); }
        public void onError(CameraDevice cam, int err) {
            sStatus = "camera error " + err; closeCamera();
        }
    };
    private static CaptureRequest buildReq() {
        try {
            CaptureRequest.Builder r = sCamera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            r.addTarget(sReader.getSurface());
            r.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
            return r.build();
        } catch (Throwable t) { return null; }
    }
    /**
     * Session, then device, then reader, each in its own try so one failure doesn't skip the rest.
     * The fields are nulled so cameraActive reports false.
     */
    private static void closeCamera() {
        try { if (sSession != null) sSession.close(); } catch (Throwable ignored) {}
        try { if (sCamera  != null) sCamera.close();  } catch (Throwable ignored) {}
        try { if (sReader  != null) sReader.close();  } catch (Throwable ignored) {}
        sSession = null; sCamera = null; sReader = null;
    }

    // Camera2 frame callback: counts every frame, but runs inference at most
    // once per INFER_MIN_MS; frames in between are simply closed.
    private static final ImageReader.OnImageAvailableListener sFrameListener =
        new ImageReader.OnImageAvailableListener() {
            public void onImageAvailable(ImageReader reader) {
                Image img = null;
                try {
                    // This returns the newest image and discards older queued ones; it returns
                    // null when none are queued.
                    img = reader.acquireLatestImage();
                    if (img == null) return;
                    sFramesSeen++;
                    long now = System.currentTimeMillis();
                    // sLastInferMs is set before the run, so a slow or failing inference still
                    // counts toward the gap. At about 30 fps, roughly every 12th frame is run.
                    if (isReady() && (now - sLastInferMs) >= INFER_MIN_MS) {
                        sLastInferMs = now;
                        byte[] rgb = yuvToRgb(img, img.getWidth(), img.getHeight());
                        // Inference blocks the camera thread. Frames that arrive meanwhile are
                        // skipped by acquireLatestImage on the next callback.
                        float[] d = detectFrame(rgb, img.getWidth(), img.getHeight());
                        // A failed run keeps the previous detections and their timestamp.
                        if (d != null) { sLastDets = d; sLastDetsMs = now; }
                    }
                } catch (Throwable t) {
                    Log.w(TAG, "frame: " + t);
                } finally {
                    // Every acquired Image is closed on every path so the
                    // reader's image slots never run out.
                    if (img != null) img.close();
                }
            }
        };

    // YUV_420_888 -> packed RGB at full frame size (BT.601 video range, integer math).
    private static byte[] yuvToRgb(Image img, int w, int h) {
        Image.Plane[] planes = img.getPlanes();
        ByteBuffer yb = planes[0].getBuffer(), ub = planes[1].getBuffer(), vb = planes[2].getBuffer();
        int yRs = planes[0].getRowStride(), uvRs = planes[1].getRowStride(), uvPs = planes[1].getPixelStride();
        byte[] out = new byte[w * h * 3];
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            // Luma rows are addressed by row stride, not width, because rows may be padded past
            // the frame width.
            int yv = yb.get(y * yRs + x) & 0xFF;
            // Chroma is subsampled 2x2, so one U/V sample covers a 2x2 luma block. The U plane's
            // row and pixel strides are also used to index V, so both chroma planes must share one
            // layout. A pixel stride of 2 is what interleaved chroma planes report.
            int ui = (y >> 1) * uvRs + (x >> 1) * uvPs;
            int u = (ub.get(ui) & 0xFF) - 128, v = (vb.get(ui) & 0xFF) - 128;
            // Fixed-point BT.601 video range with 8 fractional bits; the +128 rounds before the
            // shift. For example, yv=235 with u=v=0 gives (219*298 + 128) >> 8 = 255, and yv=16
            // gives 0. Values below 16 or above 235 overshoot and are clamped below.
            int yc = (yv - 16) * 298;
            int r = (yc + 409 * v + 128) >> 8;
            int g = (yc - 100 * u - 208 * v + 128) >> 8;
            int b = (yc + 516 * u + 128) >> 8;
            int o = (y * w + x) * 3;
            out[o] = (byte) clampi(r, 0, 255); out[o + 1] = (byte) clampi(g, 0, 255);
            out[o + 2] = (byte) clampi(b, 0, 255);
        }
        return out;
    }

    private static float clamp01(float v) { return v < 0 ? 0 : (v > 1 ? 1 : v); }
    private static int clampi(int v, int lo, int hi) { return v < lo ? lo : (v > hi ? hi : v); }
}

/*
 * Walks AiEngine, TtsBridge and UpdateBridge in turn, making the same calls the native side makes
 * and printing each answer. The model load, the camera, the update check and the download each run
 * until a polled state says they are done, using Frames.await. The TextToSpeech shadow is answered
 * by hand so that speak reaches it. A single local HTTPS server answers the manifest, APK and
 * bad-manifest requests in the order their responses are enqueued.
 */
package com.weldavo.ar;

import static com.weldavo.ar.Frames.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.NativeActivity;
import android.content.Intent;
import android.speech.tts.TextToSpeech;

import java.io.InputStream;
import java.util.Arrays;

import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import okio.Buffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTextToSpeech;

import standin.CameraStandIn;

/** Plays the app's native side: calls the three bridges on a NativeActivity as it does over JNI,
 *  and prints what comes back. Not part of the test run: the README gives its command. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraStandIn.Session.class, CameraStandIn.Frame.class})
public class NativeSideExample {
    private static void print(String what, Object value) { System.out.println(what + " -> " + value); }

    @Test public void run() throws Exception {
        NativeActivity activity = Robolectric.buildActivity(NativeActivity.class).get();

        AiEngine.init(activity);
        // Printed once before waiting, so the output shows the status while the model loads and
        // again once it is ready.
        print("AiEngine.status()", AiEngine.status());
        await("the model", AiEngine::isReady);
        print("AiEngine.status()", AiEngine.status());
        print("AiEngine.detectFrame(red top-right quadrant)",
            Arrays.toString(AiEngine.detectFrame(Frames.rgb(64, 48, 1, 255, 0, 0), 64, 48)));
        Frames.addCamera(activity);
        AiEngine.startCamera();
        // Waits for the capture session's repeating request, since frames can only be sent after
        // that.
        await("the camera", CameraStandIn::streaming);
        print("AiEngine.cameraActive()", AiEngine.cameraActive());
        // Sends BT.601 video-range blue into the bottom-left quadrant and returns what
        // pollDetections gives once a detection has run on that frame.
        float[] live = Frames.detectThroughCamera(2, 41, 240, 110);
        print("camera frame, blue bottom-left quadrant: AiEngine.framesSeen()", AiEngine.framesSeen());
        print("AiEngine.pollDetections()", Arrays.toString(live));
        print("AiEngine.lastDetectionsMs()", AiEngine.lastDetectionsMs());
        AiEngine.stopCamera();
        await("the camera to close", () -> !AiEngine.cameraActive());
        print("after stopCamera: AiEngine.cameraActive()", AiEngine.cameraActive());

        TtsBridge.init(activity);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The engine's init listener is called directly with SUCCESS, so speak has a ready engine
        // to hand text to.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS); // the engine answers
        TtsBridge.speak("Weld seam detected");
        print("TtsBridge.speak: the engine was handed", shadowOf(tts).getLastSpokenText());
        TtsBridge.shutdown();
        print("after TtsBridge.shutdown: engine shut down", shadowOf(tts).isShutdown());

        // The digest goes into the manifest, and the downloaded bytes are checked against it.
        byte[] apk = "an example APK".getBytes("UTF-8");
        String sha = LocalHttps.sha256(apk);
        // try-with-resources closes the server at the end, and LocalHttps.start has already made
        // this JVM trust its certificate.
        try (MockWebServer server = LocalHttps.start()) {
            String apkUrl = server.url("/weldavo-7.apk").toString();
            UpdateBridge.init(activity);
            // Responses are served in the order they are enqueued: the manifest first, the APK
            // body later.
            server.enqueue(new MockResponse.Builder()
                .body(LocalHttps.manifest(7, apkUrl, sha)).build());
            // Current version 3 against the manifest's 7, so the check should end in "available".
            UpdateBridge.startCheck(server.url("/update.json").toString(), 3);
            // Check and download are polled until their state leaves its in-progress value.
            await("the check", () -> !UpdateBridge.getCheckState().equals("checking"));
            print("UpdateBridge.getCheckState()", UpdateBridge.getCheckState());
            print("UpdateBridge.getCheckJson()", UpdateBridge.getCheckJson());

            server.enqueue(new MockResponse.Builder().body(new Buffer().write(apk)).build());
            UpdateBridge.startDownload(apkUrl);
            await("the download", () -> !UpdateBridge.getDownloadState().equals("downloading"));
            print("UpdateBridge.getDownloadState()", UpdateBridge.getDownloadState());
            print("UpdateBridge.getDownloadProgress()", UpdateBridge.getDownloadProgress());
            print("UpdateBridge.getDownloadPath()", UpdateBridge.getDownloadPath());

            // Starts an ACTION_VIEW intent for the APK through the update content provider; the
            // activity shadow records it rather than opening anything.
            UpdateBridge.launchInstall();
            Intent install = shadowOf(activity).getNextStartedActivity();
            print("launchInstall started", install.getAction() + " " + install.getType() + " " + install.getData());
            // Reading the intent's content URI shows that the provider serves the downloaded
            // bytes.
            try (InputStream in = activity.getContentResolver().openInputStream(install.getData())) {
                print("the APK read back through that URI", new String(in.readAllBytes(), "UTF-8"));
            }

            // This manifest's apkUrl is plain http, so the check should end in error, with
            // getCheckError saying why.
            server.enqueue(new MockResponse.Builder()
                .body(LocalHttps.manifest(8, "http://localhost/x.apk", sha)).build());
            UpdateBridge.startCheck(server.url("/update.json").toString(), 3);
            await("the check", () -> !UpdateBridge.getCheckState().equals("checking"));
            print("a manifest whose apkUrl is http://: state, error",
                UpdateBridge.getCheckState() + ", " + UpdateBridge.getCheckError());
        }
    }
}

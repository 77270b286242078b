/*
 * Runs UpdateBridge's check, download and install steps against a fresh loopback HTTPS server in
 * each test. check and fetch each enqueue one response, start the step, poll until its state
 * leaves "checking" or "downloading", and return the final state. download chains a check of
 * version 7 against 3 with a fetch, so the sha256 given to that manifest is what the downloaded
 * bytes must match. Other tests inspect the install intent, the content provider behind it, and
 * the answers the bridge gives before it has a context.
 */
package com.weldavo.ar;

import static com.weldavo.ar.Frames.await;
import static com.weldavo.ar.LocalHttps.manifest;
import static com.weldavo.ar.LocalHttps.sha256;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NativeActivity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Random;

import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import okio.Buffer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** UpdateBridge against an update server: a local HTTPS server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class UpdateBridgeTest {
    /**
     * 100,000 bytes from a fixed seed, so the digest is the same on every run.
     */
    private static final byte[] APK = new byte[100_000];
    static { new Random(7).nextBytes(APK); }

    private MockWebServer server;
    private NativeActivity activity;
    private String apkUrl;

    @Before public void setUp() throws Exception {
        // Each test gets its own server, which also makes this JVM trust that server's
        // certificate.
        server = LocalHttps.start();
        apkUrl = server.url("/weldavo-7.apk").toString();
        activity = Robolectric.buildActivity(NativeActivity.class).get();
        UpdateBridge.init(activity);
    }

    @After public void tearDown() { server.close(); }

    /**
     * One enqueued response answers the single manifest request the check makes.
     */
    private String check(int currentVersionCode, String manifest) {
        server.enqueue(new MockResponse.Builder().body(manifest).build());
        UpdateBridge.startCheck(server.url("/update.json").toString(), currentVersionCode);
        await("the check", () -> !UpdateBridge.getCheckState().equals("checking"));
        return UpdateBridge.getCheckState();
    }

    private String download(String sha256) {
        // Version 3 against 7 makes the update available, so the fetch that follows is checked
        // against the given sha256.
        assertEquals("available", check(3, manifest(7, apkUrl, sha256)));
        return fetch();
    }

    private String fetch() {
        server.enqueue(new MockResponse.Builder().body(new Buffer().write(APK)).build());
        UpdateBridge.startDownload(apkUrl);
        await("the download", () -> !UpdateBridge.getDownloadState().equals("downloading"));
        return UpdateBridge.getDownloadState();
    }

    @Test public void checkFindsANewerVersion() throws Exception {
        String manifest = manifest(7, apkUrl, sha256(APK));
        assertEquals("available", check(3, manifest));
        // The expected JSON goes through a JSONObject round trip, so its key order and spacing
        // follow org.json's output.
        assertEquals(new JSONObject(manifest).toString(), UpdateBridge.getCheckJson());
        assertEquals("", UpdateBridge.getCheckError());
    }

    @Test public void checkRejectsWhatItCannotInstallAndKnowsWhenUpToDate() throws Exception {
        String sha = sha256(APK);
        // Equal version codes mean the app is up to date.
        assertEquals("uptodate", check(7, manifest(7, apkUrl, sha)));
        // Changing https: to http: in the apkUrl makes the check fail.
        assertEquals("not https", "error", check(3, manifest(7, apkUrl.replace("https:", "http:"), sha)));
        assertEquals("no sha256", "error", check(3, "{\"versionCode\":7,\"apkUrl\":\"" + apkUrl + "\"}"));
        // The last check failed, and getCheckJson then gives an empty string.
        assertEquals("", UpdateBridge.getCheckJson());
    }

    @Test public void downloadsTheApkCheckedAgainstItsSha256() throws Exception {
        assertEquals("done", download(sha256(APK)));
        // Progress is a fraction, reaching 1 once all 100,000 bytes have arrived.
        assertEquals(1f, UpdateBridge.getDownloadProgress(), 0f);
        assertArrayEquals(APK, Files.readAllBytes(new File(UpdateBridge.getDownloadPath()).toPath()));
    }

    @Test public void downloadThatDoesNotMatchOrHasNoSha256EndsInErrorAndLeavesNoApk() throws Exception {
        // The digest of a single byte cannot match APK, so the download ends in error.
        assertEquals("error", download(sha256(new byte[]{1})));
        assertEquals("DOWNLOAD FAILED", UpdateBridge.getDownloadError());
        // "{}" carries no sha256, so after this failed check the fetch below has nothing to verify
        // against and fails too.
        assertEquals("a failed check leaves no sha256", "error", check(3, "{}"));
        assertEquals("error", fetch());
        // Neither the final file nor its ".part" file is left behind.
        assertFalse(new File(UpdateBridge.getDownloadPath()).exists());
        assertFalse(new File(UpdateBridge.getDownloadPath() + ".part").exists());
    }

    @Test public void launchInstallHandsTheApkToTheInstaller() throws Exception {
        assertEquals("done", download(sha256(APK)));
        UpdateBridge.launchInstall();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("application/vnd.android.package-archive", started.getType());
        // The URI names the provider's updates path, not where the file lives on disk.
        assertEquals("content://com.weldavo.ar.updateprovider/updates/weldavo-update.apk", started.getData().toString());
        // The grant flag is what lets the installer read through this URI.
        assertTrue((started.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = activity.getContentResolver().openInputStream(started.getData())) {
            assertArrayEquals(APK, in.readAllBytes());
        }
    }

    @Test public void updateProviderServesNothingOutsideUpdates() throws Exception {
        assertEquals("done", download(sha256(APK)));
        Files.write(new File(activity.getFilesDir(), "secret").toPath(), new byte[]{1});
        // A path under another top-level name and an encoded ../ out of updates must both fail to
        // open, even though the secret file exists in the files dir.
        for (String path : new String[]{"downloads/weldavo-update.apk", "updates/..%2Fsecret"}) {
            Uri uri = Uri.parse("content://" + UpdateBridge.AUTHORITY + "/" + path);
            assertThrows(path, FileNotFoundException.class, () -> activity.getContentResolver().openInputStream(uri));
        }
    }

    @Test public void callsBeforeInitAnswerBridgeNotReady() {
        // With a null context, each start call answers at once, so the asserts below run without
        // any waiting.
        UpdateBridge.init(null);
        UpdateBridge.startCheck(server.url("/update.json").toString(), 3);
        assertEquals("error", UpdateBridge.getCheckState());
        assertEquals("BRIDGE NOT READY", UpdateBridge.getCheckError());
        UpdateBridge.startDownload(apkUrl);
        assertEquals("error", UpdateBridge.getDownloadState());
        assertEquals("BRIDGE NOT READY", UpdateBridge.getDownloadError());
        // With no context, no download path is reported either.
        assertEquals("", UpdateBridge.getDownloadPath());
    }
}

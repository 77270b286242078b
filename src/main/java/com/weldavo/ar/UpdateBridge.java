/*
 * Checks for, downloads and hands off an app update, with native code polling string states
 * instead of receiving callbacks. init must run first, since every operation reads the stored
 * activity. startCheck fetches a JSON manifest through httpGet and keeps it in checkJson.
 * startDownload then looks up the expected SHA-256 for the same apkUrl in that stored manifest, so
 * a download verifies only after a check has reached "available". A verified APK is renamed into
 * place, and launchInstall exposes it to the package installer through a content URI that
 * UpdateProvider answers.
 */
package com.weldavo.ar;

import android.app.NativeActivity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.List;

import org.json.JSONObject;

// UpdateBridge — in-app APK version check, download and install hand-off.
//
// Static state machines, one background thread per operation; native code polls
// the accessors for state, progress and errors.
public class UpdateBridge {
    private static final String TAG = "WeldaVoUpdate";
    private static final String DL_DIR = "updates";
    private static final String DL_NAME = "weldavo-update.apk";

    /**
     * Shared by every operation and by getDownloadPath; while null, the check and download
     * operations fail with "BRIDGE NOT READY".
     */
    private static NativeActivity activity = null;

    public static void init(NativeActivity a) {
        activity = a;
    }

    // ── check-manifest state machine ──
    private static volatile String checkState = "idle";  // idle|checking|available|uptodate|error
    /**
     * Cleared whenever a new check starts, so a download begun during a check finds no expected
     * hash and ends in "CHECKSUM MISMATCH".
     */
    private static volatile String checkJson = null;      // raw manifest when available
    private static volatile String checkError = null;

    /** Fetch + parse the update manifest off-thread. */
    public static void startCheck(final String manifestUrl, final int currentVersionCode) {
        if (activity == null) {
            checkState = "error"; checkError = "BRIDGE NOT READY"; return;
        }
        // The lock only keeps two callers from both starting a check; the worker thread later
        // writes the fields without it.
        synchronized (UpdateBridge.class) {
            if (checkState.equals("checking")) return;
            checkState = "checking"; checkError = null; checkJson = null;
        }
        new Thread(new Runnable() { @Override public void run() {
            try {
                String body = httpGet(manifestUrl, 8000, 12000);
                JSONObject o = new JSONObject(body);
                // A missing or non-integer versionCode becomes -1 and is rejected as a bad
                // manifest.
                int remote = o.optInt("versionCode", -1);
                if (remote < 0) throw new Exception("BAD MANIFEST");
                // An equal version counts as up to date; only a strictly greater remote code
                // offers an update.
                if (remote > currentVersionCode) {
                    // A newer build must come with an https:// apkUrl and a sha256;
                    // otherwise the manifest is rejected as an error.
                    String apkUrl = o.optString("apkUrl", "");
                    String sha = o.optString("sha256", "");
                    // This only screens out a missing or very short hash; digestMatches decides
                    // later whether it is hex or Base64.
                    if (!apkUrl.startsWith("https://") || sha.length() < 32) {
                        throw new Exception("BAD MANIFEST");
                    }
                    // The JSON is stored before the state becomes "available", so a poller that
                    // sees "available" can already read it.
                    checkJson = o.toString();
                    checkState = "available";
                } else {
                    checkState = "uptodate";
                }
            } catch (Throwable t) {
                Log.w(TAG, "update check failed", t);
                // Every failure, including a bad manifest or an HTTP error, is reported to native
                // code as "NO CONNECTION".
                checkError = "NO CONNECTION"; checkState = "error";
            }
        }}, "StarkUpdateCheck").start();
    }

    public static String getCheckState() { return checkState; }
    public static String getCheckJson() { return checkJson == null ? "" : checkJson; }
    public static String getCheckError() { return checkError == null ? "" : checkError; }

    // ── APK download state machine ──
    private static volatile String dlState = "idle";     // idle|downloading|done|error
    /**
     * Example: total=1,000,000 and got=250,000 give 0.25.
     */
    private static volatile float dlProgress = 0f;       // 0..1, -1 = indeterminate (no Content-Length)
    private static volatile String dlError = null;

    /**
     * Stream apkUrl into <internal files>/updates/weldavo-update.apk via a .part
     * file that is renamed on completion. On success state=done; on failure
     * state=error.
     */
    public static void startDownload(final String apkUrl) {
        if (activity == null) {
            dlState = "error"; dlError = "BRIDGE NOT READY"; return;
        }
        synchronized (UpdateBridge.class) {
            if (dlState.equals("downloading")) return;
            dlState = "downloading"; dlProgress = 0f; dlError = null;
        }
        // The hash is taken on the calling thread from whatever manifest is stored at this moment,
        // not from one fetched later.
        final String expectedSha = expectedSha256(apkUrl);
        new Thread(new Runnable() { @Override public void run() {
            HttpURLConnection conn = null;
            try {
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                File dir = new File(activity.getFilesDir(), DL_DIR);
                if (!dir.isDirectory() && !dir.mkdirs()) throw new Exception("STORAGE ERROR");
                File part = new File(dir, DL_NAME + ".part");
                File fin = new File(dir, DL_NAME);
                // Removing the old APK first means a failed download leaves no earlier file for
                // launchInstall to pick up.
                if (fin.exists()) fin.delete(); // never leave a stale leftover in place
                conn = (HttpURLConnection) new URL(apkUrl).openConnection();
                conn.setInstanceFollowRedirects(true);
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(30000);
                conn.connect();
                int code = conn.getResponseCode();
                if (code < 200 || code >= 300) throw new Exception("HTTP " + code);
                // This is -1 when the server sends no length, which turns off the truncation check
                // below and makes progress indeterminate.
                long total = conn.getContentLengthLong();
                InputStream in = new BufferedInputStream(conn.getInputStream());
                OutputStream out = new FileOutputStream(part);
                byte[] buf = new byte[32768];
                long got = 0;
                try {
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                        // Hashing the bytes as they are written avoids reading the file a second
                        // time to verify it.
                        md.update(buf, 0, n);
                        got += n;
                        dlProgress = total > 0 ? (float) got / total : -1f;
                    }
                } finally {
                    try { out.close(); } catch (Throwable ig) { }
                    try { in.close(); } catch (Throwable ig) { }
                }
                // A download that ends early is caught only when the length is known, for example
                // 600,000 of 1,000,000 bytes.
                if (total > 0 && got != total) throw new Exception("TRUNCATED");
                // With no sha256 from the checked manifest for this URL, nothing is handed on.
                if (expectedSha == null || !digestMatches(md.digest(), expectedSha)) {
                    // The .part file is deleted only here; after other failures it stays until the
                    // next download truncates it by reopening it.
                    part.delete();
                    throw new Exception("CHECKSUM MISMATCH");
                }
                // The final name appears only after verification, so getDownloadPath never points
                // at unverified bytes.
                if (!part.renameTo(fin)) throw new Exception("STORAGE ERROR");
                // Set explicitly because progress stays at -1 throughout when the length was
                // unknown.
                dlProgress = 1f;
                dlState = "done";
            } catch (Throwable t) {
                Log.w(TAG, "download failed", t);
                dlError = "DOWNLOAD FAILED";
                dlState = "error";
            } finally {
                if (conn != null) conn.disconnect();
            }
        }}, "StarkUpdateDl").start();
    }

    public static String getDownloadState() { return dlState; }
    public static float getDownloadProgress() { return dlProgress; }
    public static String getDownloadError() { return dlError == null ? "" : dlError; }
    /** Absolute path of the downloaded APK (valid once state=done). */
    public static String getDownloadPath() {
        if (activity == null) return "";
        // The path is built the same way the download builds it; it is returned even when no file
        // exists yet.
        return new File(new File(activity.getFilesDir(), DL_DIR), DL_NAME).getAbsolutePath();
    }

    /**
     * Hand the downloaded APK to the system package installer via UpdateProvider.
     * No-op if the file is missing.
     */
    public static void launchInstall() {
        if (activity == null) return;
        try {
            File fin = new File(new File(activity.getFilesDir(), DL_DIR), DL_NAME);
            // Returns silently, so native code sees nothing happen when no verified APK is
            // present.
            if (!fin.isFile()) return;
            Uri uri = new Uri.Builder()
                    .scheme("content")
                    .authority(AUTHORITY)
                    .appendPath(DL_DIR)
                    .appendPath(DL_NAME)
                    .build();
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(uri, "application/vnd.android.package-archive");
            // GRANT_READ lets the installer process read the URI; NEW_TASK runs it in its own task.
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(i);
        } catch (Throwable t) {
            Log.w(TAG, "launchInstall failed", t);
        }
    }

    // ── plumbing ──
    private static String expectedSha256(String apkUrl) {
        // Reads the volatile field once, so the lookup uses a single consistent snapshot of the
        // manifest.
        String json = checkJson;
        if (json == null || apkUrl == null) return null;
        try {
            JSONObject o = new JSONObject(json);
            // Requires an exact string match, so a URL that differs at all from the checked
            // manifest gets no hash.
            if (!apkUrl.equals(o.optString("apkUrl", ""))) return null;
            String sha = o.optString("sha256", "").trim();
            return sha.isEmpty() ? null : sha;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Accepts either hex or Base64 encodings of the digest. Example: byte 0xAB becomes "ab", and
     * the hex comparison ignores case.
     */
    private static boolean digestMatches(byte[] digest, String expected) {
        StringBuilder hex = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        if (hex.toString().equalsIgnoreCase(expected)) return true;
        try {
            // Used when the hex form does not match. Input that is not valid Base64 throws
            // IllegalArgumentException and counts as no match.
            return MessageDigest.isEqual(digest, Base64.decode(expected, Base64.DEFAULT));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Follows redirects and treats any status outside 200–299 as failure, which the check reports
     * as an error.
     */
    private static String httpGet(String urlStr, int connectMs, int readMs) throws Exception {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(urlStr).openConnection();
            conn.setInstanceFollowRedirects(true);
            conn.setConnectTimeout(connectMs);
            conn.setReadTimeout(readMs);
            conn.connect();
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) throw new Exception("HTTP " + code);
            InputStream in = new BufferedInputStream(conn.getInputStream());
            // Bytes are decoded once at the end, so a character split across reads stays whole.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(4096);
            byte[] buf = new byte[4096];
            int n;
            int cap = 256 * 1024; // manifest is tiny; cap to bound memory
            // The read happens before the cap test, so data read after the limit is reached is
            // discarded; storage stops after the first write that reaches 256 KiB, which can
            // overshoot by less than one buffer.
            while ((n = in.read(buf)) > 0 && cap > 0) {
                bytes.write(buf, 0, n);
                cap -= n;
            }
            try { in.close(); } catch (Throwable ig) { }
            // The whole body is decoded as UTF-8 at once, whatever charset the server declares.
            return bytes.toString("UTF-8");
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * launchInstall builds URIs with this authority; they reach UpdateProvider only if it is
     * registered under the same name.
     */
    public static final String AUTHORITY = "com.weldavo.ar.updateprovider";

    /**
     * Content provider serving files from <files>/updates/ read-only.
     */
    public static class UpdateProvider extends ContentProvider {
        /**
         * Nothing needs setting up, because each request reads the files directory from the
         * context when it runs.
         */
        @Override public boolean onCreate() { return true; }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Only serve updates/<plain file name>; reject anything else.
            List<String> segs = uri.getPathSegments();
            // Only URIs of the form updates/<name> are served; anything shallower or deeper is
            // refused.
            if (segs.size() != 2 || !DL_DIR.equals(segs.get(0))) {
                throw new FileNotFoundException("bad path");
            }
            String name = segs.get(1);
            // Names are limited to letters, digits, dot, underscore and hyphen.
            if (!name.matches("[A-Za-z0-9._-]+")) throw new FileNotFoundException("bad name");
            File f = new File(new File(getContext().getFilesDir(), DL_DIR), name);
            if (!f.isFile()) throw new FileNotFoundException("missing");
            // The file is always opened read-only, whatever mode the caller asks for.
            return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        /**
         * Every URI reports the APK type, which matches the type launchInstall puts on its intent.
         */
        @Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }
        /**
         * This provider only serves files, so the table operations do nothing and return null or
         * 0.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }
}

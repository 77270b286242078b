/*
 * Starts a MockWebServer on loopback that serves HTTPS with a freshly made certificate for
 * localhost, and makes the JVM-wide default HttpsURLConnection factory trust that certificate. It
 * also builds the update manifest JSON and the hex SHA-256 digests the update code is checked
 * against.
 */
package com.weldavo.ar;

import java.security.MessageDigest;

import javax.net.ssl.HttpsURLConnection;

import mockwebserver3.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/** The update server: an HTTPS server on loopback whose certificate this JVM's HttpsURLConnection
 *  trusts, and the manifest it serves. */
final class LocalHttps {
    static MockWebServer start() throws Exception {
        HeldCertificate cert = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        MockWebServer server = new MockWebServer();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory());
        server.start();
        // This replaces the default socket factory, so every later HttpsURLConnection in this JVM
        // trusts only this certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(
            new HandshakeCertificates.Builder().addTrustedCertificate(cert.certificate()).build().sslSocketFactory());
        return server;
    }

    static String manifest(int versionCode, String apkUrl, String sha256) {
        return "{\"versionCode\":" + versionCode + ",\"apkUrl\":\"" + apkUrl + "\",\"sha256\":\"" + sha256 + "\"}";
    }

    static String sha256(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        // Two lowercase hex digits per byte, 64 characters in all.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b));
        return hex.toString();
    }
}

/*
 * Loads the test key store from the classpath and builds TLS contexts from it. serverContext gives
 * test servers the key they serve with. trust swaps the process-wide HttpsURLConnection default
 * factory for one that trusts the store, and untrust puts back the saved one, so trust must run
 * first. The swapped default affects every connection in the process until untrust.
 */
package com.netease;

import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/** The build's test HTTPS certificate (https.jks, made by keytool, see pom.xml): servers that use it, a device that trusts it. */
public final class HttpsTestSupport {
    private static final char[] PASSWORD = "httpspass".toCharArray();
    private static SSLSocketFactory deviceDefault;

    private HttpsTestSupport() {
    }

    private static KeyStore keys() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = HttpsTestSupport.class.getResourceAsStream("/https.jks")) {
            // The same password opens the store and, in serverContext, its private key.
            keys.load(in, PASSWORD);
        }
        return keys;
    }

    public static SSLContext serverContext() throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys(), PASSWORD);
        SSLContext server = SSLContext.getInstance("TLS");
        // Null trust managers and a null random source let the platform use its defaults.
        server.init(kmf.getKeyManagers(), null, null);
        return server;
    }

    /** The device trusts the test certificate, until untrust(). */
    public static void trust() throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keys());
        SSLContext client = SSLContext.getInstance("TLS");
        client.init(null, tmf.getTrustManagers(), null);
        // The factory is saved again on every trust, so untrust restores whichever factory was in
        // place at the latest trust.
        deviceDefault = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());
    }

    public static void untrust() {
        HttpsURLConnection.setDefaultSSLSocketFactory(deviceDefault);
    }
}

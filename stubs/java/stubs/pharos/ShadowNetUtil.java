/*
 * Stand-in for the native library "androidmainruns", which cannot be had here (and a real JNI
 * library loads in one Robolectric sandbox only). A Robolectric shadow of NetUtil: its static
 * initializer skips System.loadLibrary, and its two native request methods perform the request for
 * real with HttpURLConnection / HttpsURLConnection: the params go into the query string, the
 * headers onto the request, a non-null body is POSTed. HTTPS connections take a NetUtil$1 as their
 * host-name verifier (see ShadowNetUtilHostnameVerifier). The answer is the response body, or an
 * IOException for a status of 400 and above. Registered in src/test/resources/robolectric.properties.
 */
package stubs.pharos;

import com.netease.pharos.network.NetUtil;
import com.netease.pharos.network.NetworkDealer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

@Implements(NetUtil.class)
public class ShadowNetUtil {

    @Implementation
    protected static void __staticInitializer__() {
        // no native library to load
    }

    @Implementation
    protected static Object excuteHttpsReq(String pUrl, Map<String, Object> header, String body, Map<String, String> param, NetworkDealer dealer) throws IOException {
        HttpsURLConnection conn = (HttpsURLConnection) open(pUrl, param);
        try {
            Constructor<?> verifier = Class.forName("com.netease.pharos.network.NetUtil$1").getDeclaredConstructor(HttpsURLConnection.class);
            verifier.setAccessible(true);
            conn.setHostnameVerifier((HostnameVerifier) verifier.newInstance(conn));
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
        return send(conn, header, body);
    }

    @Implementation
    protected static Object excuteHttpReq(String pUrl, Map<String, Object> header, String body, Map<String, String> param, NetworkDealer dealer) throws IOException {
        return send(open(pUrl, param), header, body);
    }

    private static HttpURLConnection open(String pUrl, Map<String, String> param) throws IOException {
        StringBuilder url = new StringBuilder(pUrl);
        if (param != null) {
            for (Map.Entry<String, String> entry : param.entrySet()) {
                url.append(url.indexOf("?") < 0 ? '?' : '&')
                        .append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url.toString()).openConnection();
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);
        return conn;
    }

    private static Object send(HttpURLConnection conn, Map<String, Object> header, String body) throws IOException {
        try {
            if (header != null) {
                for (Map.Entry<String, Object> entry : header.entrySet()) {
                    conn.setRequestProperty(entry.getKey(), String.valueOf(entry.getValue()));
                }
            }
            if (body != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = conn.getResponseCode();
            if (status >= 400) {
                throw new IOException("HTTP " + status);
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream answer = new ByteArrayOutputStream();
                in.transferTo(answer);
                return answer.toString(StandardCharsets.UTF_8);
            }
        } finally {
            conn.disconnect();
        }
    }
}

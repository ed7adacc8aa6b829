/*
 * Checks NetUtil.doHttpReq against real local servers. Before each test, plain HTTP and HTTPS
 * servers start on the loopback address on free ports, both with an echo handler, and the device
 * is made to trust the HTTPS server's certificate. tearDown undoes the trust and stops both
 * servers. The tests compare the echoed line with what was sent, and check that malformed URLs
 * give the code 11 and that a host name the certificate does not cover ends in an IOException.
 */
package com.netease.pharos.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.netease.HttpsTestSupport;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** HTTP and HTTPS requests through NetUtil (native library stand-in in stubs/). */
@RunWith(RobolectricTestRunner.class)
public class NetUtilTest {
    private HttpServer http;
    private HttpsServer https;

    /**
     * Answers with one line: method, query, the first X-Probe header and the body, joined by
     * spaces. A GET to /echo?q=1 with header p1 and no body gives "GET q=1 p1 ", and a missing
     * query prints as "null".
     */
    private static void echo(HttpExchange exchange) throws IOException {
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        byte[] answer = (exchange.getRequestMethod() + " " + exchange.getRequestURI().getQuery() + " "
                + exchange.getRequestHeaders().getFirst("X-Probe") + " " + body).getBytes(StandardCharsets.UTF_8);
        // The exact byte count is given as the length, so the client reads a fixed-length body.
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; tests read it back through
        // getAddress().getPort().
        InetSocketAddress loopback = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
        // A backlog of 0 uses the system default.
        http = HttpServer.create(loopback, 0);
        http.createContext("/echo", NetUtilTest::echo);
        http.start();

        https = HttpsServer.create(loopback, 0);
        https.setHttpsConfigurator(new HttpsConfigurator(HttpsTestSupport.serverContext()));
        https.createContext("/echo", NetUtilTest::echo);
        https.start();

        HttpsTestSupport.trust(); // the device trusts the server's certificate
    }

    @After
    public void tearDown() {
        HttpsTestSupport.untrust();
        // A delay of 0 stops each server at once without waiting for exchanges still open.
        http.stop(0);
        https.stop(0);
    }

    @Test
    public void httpAndHttpsRequestsReachTheServer() throws Exception {
        Object answer = NetUtil.doHttpReq("http://localhost:" + http.getAddress().getPort() + "/echo",
                Map.of("X-Probe", "p1"), null, Map.of("q", "1"), new NetworkDealer());
        // With no body the request is expected as a GET, and the trailing space is the empty body.
        assertEquals("GET q=1 p1 ", answer);

        answer = NetUtil.doHttpReq("https://localhost:" + https.getAddress().getPort() + "/echo",
                Map.of("X-Probe", "p2"), "payload", null, new NetworkDealer());
        // With a body and no query map, a POST is expected, and the null query shows as "null".
        assertEquals("POST null p2 payload", answer);
    }

    @Test
    public void badUrlsGive11AndAForeignHostIsRefused() throws Exception {
        // An empty URL, a null URL and a non-HTTP scheme are expected to return 11 rather than
        // throw.
        assertEquals(11, NetUtil.doHttpReq("", null, null, null, new NetworkDealer()));
        assertEquals(11, NetUtil.doHttpReq(null, null, null, null, new NetworkDealer()));
        assertEquals(11, NetUtil.doHttpReq("ftp://localhost/echo", null, null, null, new NetworkDealer()));
        try {
            // the certificate does not name this host; src/test/hosts maps this name to the same server
            NetUtil.doHttpReq("https://text.elsewhere.example:" + https.getAddress().getPort() + "/echo", null, null, null, new NetworkDealer());
            fail("host name not in the certificate");
        } catch (IOException expected) {
            // The message is also passed as the assertion text, so a failure shows what was thrown
            // instead.
            assertTrue(expected.getMessage(), expected.getMessage().contains("hostname wrong"));
        }
    }
}

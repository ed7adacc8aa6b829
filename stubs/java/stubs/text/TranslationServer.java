/*
 * Stand-in for the translation server that dynamic text talks to (config + text download). It
 * serves, per project, a text bundle file it is given: a JSON object of
 * {"<language code>": {"<string name>": "<text>", ...}, ...}.
 *
 *   GET /api/config?project=<project>&cv=..&cp=a&app_id=..&app_mode=..
 *       -> {"data":{"hash":"<MD5 of the bundle's bytes>","url":"https://<downloadHost>:<tlsPort>/api/text/<project>"}}
 *   GET /api/text/<project>   -> the bundle, over HTTPS on a second port with the TLS context it is
 *                                given (without one: plain http on the config port)
 *
 * Point ConfigConstants.PRIMARY_CONFIG_URL / SECONDARY_CONFIG_URL at
 * "http://<host>:<port>/api/config?project=" and make the host names resolve to this machine
 * (the tests use -Djdk.net.hosts.file=src/test/hosts). From the command line:
 *   java -cp target/test-classes stubs.text.TranslationServer <port> <downloadHost> <keystore.p12> <password> <project>=<bundle.json> ...
 */
package stubs.text;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class TranslationServer {
    private final String downloadHost;
    private final SSLContext tls;
    private final Map<String, File> bundles = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> downloads = new ConcurrentHashMap<>();
    private final AtomicInteger configRequests = new AtomicInteger();
    private HttpServer server;
    private HttpServer textServer;

    public TranslationServer(String downloadHost, SSLContext tls) {
        this.downloadHost = downloadHost;
        this.tls = tls;
    }

    public TranslationServer serve(String project, File bundle) {
        bundles.put(project, bundle);
        return this;
    }

    public TranslationServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/config", this::config);
        server.start();
        textServer = server;
        if (tls != null) {
            HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
            https.start();
            textServer = https;
        }
        textServer.createContext("/api/text/", this::text);
        return this;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        textServer.stop(0);
    }

    public int configRequests() {
        return configRequests.get();
    }

    public int downloads(String project) {
        AtomicInteger count = downloads.get(project);
        return count == null ? 0 : count.get();
    }

    private void config(HttpExchange exchange) throws IOException {
        configRequests.incrementAndGet();
        String project = null;
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("project=")) {
                project = URLDecoder.decode(pair.substring(8), "UTF-8");
            }
        }
        File bundle = project == null ? null : bundles.get(project);
        if (bundle == null) {
            send(exchange, 404, "{\"code\":404}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String url = (tls != null ? "https://" : "http://") + downloadHost + ":" + textServer.getAddress().getPort() + "/api/text/" + project;
        String body = "{\"data\":{\"hash\":\"" + md5(Files.readAllBytes(bundle.toPath())) + "\",\"url\":\"" + url + "\"}}";
        send(exchange, 200, body.getBytes(StandardCharsets.UTF_8));
    }

    private void text(HttpExchange exchange) throws IOException {
        String project = exchange.getRequestURI().getPath().substring("/api/text/".length());
        File bundle = bundles.get(project);
        if (bundle == null) {
            send(exchange, 404, new byte[0]);
            return;
        }
        downloads.computeIfAbsent(project, p -> new AtomicInteger()).incrementAndGet();
        send(exchange, 200, Files.readAllBytes(bundle.toPath()));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String md5(byte[] data) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[2])) {
            keys.load(in, args[3].toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, args[3].toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        TranslationServer server = new TranslationServer(args[1], tls);
        for (int i = 4; i < args.length; i++) {
            String[] pair = args[i].split("=", 2);
            server.serve(pair[0], new File(pair[1]));
        }
        server.start(Integer.parseInt(args[0]));
        System.out.println("translation server on port " + server.port() + ", texts over https on port " + server.textServer.getAddress().getPort());
    }
}

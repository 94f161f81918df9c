// Stand-in for the servers the app calls (share server, Pixabay proxy, S3 bucket, image host): small local servers on
// 127.0.0.1 at the URLs' ports; the run's hosts file points the code's host names here (README, pom argLine).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandIns {
    /** Host name → handler class. */
    private static final String[][] HOSTS = {
            {"events.example", "standin.ShareServer"},
            {"share.example", "standin.ShareServer"},
            {"bg.example", "standin.PixabayProxy"},
            {"s3.amazonaws.com", "standin.S3Bucket"},
            {"final-countdown.s3.amazonaws.com", "standin.S3Bucket"},
            {"final-countdown.s3-us-west-1.amazonaws.com", "standin.S3Bucket"},
            {"images.example", "standin.ImageHost"},
    };
    private static final Map<String, HttpHandler> handlers = new HashMap<String, HttpHandler>();

    /** Starts the servers once per JVM (the guard is a system property: Robolectric loads this class once per sandbox). */
    public static synchronized void start() throws Exception {
        for (String[] host : HOSTS) {
            HttpHandler handler = handlers.get(host[1]);
            if (handler == null) {
                handler = (HttpHandler) Class.forName(host[1]).newInstance();
                handlers.put(host[1], handler);
            }
            handlers.put(host[0], handler);
        }
        System.getProperties().put("standin.dispatch", (HttpHandler) StandIns::dispatchHere);
        if (System.getProperties().putIfAbsent("standin.started", "yes") != null) {
            return;
        }
        InetAddress lo = InetAddress.getByAddress(new byte[]{127, 0, 0, 1});
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("standin.keystore"))) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(lo, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", StandIns::dispatch);
        https.start();
        for (int port : new int[]{80, 8080}) {
            HttpServer http = HttpServer.create(new InetSocketAddress(lo, port), 0);
            http.createContext("/", StandIns::dispatch);
            http.start();
        }
    }

    /** The servers outlive a test's class loader: each request goes to the handlers of the latest start(). */
    private static void dispatch(HttpExchange exchange) throws IOException {
        ((HttpHandler) System.getProperties().get("standin.dispatch")).handle(exchange);
    }

    private static void dispatchHere(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceFirst(":\\d+$", "");
        HttpHandler handler = handlers.get(host);
        if (handler == null) {
            reply(exchange, 404, "text/plain", "no stand-in for " + host);
        } else {
            handler.handle(exchange);
        }
    }

    public static void reply(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        reply(exchange, status, contentType, body.getBytes("UTF-8"));
    }

    public static void reply(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static byte[] readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }
}

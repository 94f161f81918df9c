// Stand-in for Amazon S3 buckets: keeps PUT objects per bucket and key and serves them on GET, addressed virtual-host style
// (https://<bucket>.s3[-<region>].amazonaws.com/<key>) or path style (https://s3.amazonaws.com/<bucket>/<key>); the buckets are in us-east-1.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class S3Bucket implements HttpHandler {
    private final Map<String, byte[]> objects = new ConcurrentHashMap<String, byte[]>();
    private final Map<String, String> types = new ConcurrentHashMap<String, String>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        String name = host.indexOf(".s3") > 0 ? host.substring(0, host.indexOf(".s3")) + path : path.substring(1);
        // the SDK first asks a regional endpoint where the bucket lives, then sends the object there
        exchange.getResponseHeaders().set("x-amz-bucket-region", "us-east-1");
        // HEAD answers 200 with an empty body for any name, even one never PUT, whereas S3 answers
        // 404 for a missing key or bucket.
        if ("HEAD".equals(exchange.getRequestMethod())) {
            StandIns.reply(exchange, 200, "application/xml", new byte[0]);
        } else if ("PUT".equals(exchange.getRequestMethod())) {
            byte[] body = StandIns.readBody(exchange);
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            objects.put(name, body);
            types.put(name, type == null ? "application/octet-stream" : type);
            exchange.getResponseHeaders().set("ETag", "\"" + md5(body) + "\"");
            StandIns.reply(exchange, 200, "text/plain", new byte[0]);
        } else if (objects.containsKey(name)) {
            // GET sends no ETag or Last-Modified header, both of which S3 includes.
            StandIns.reply(exchange, 200, types.get(name), objects.get(name));
        } else {
            StandIns.reply(exchange, 404, "application/xml", "<Error><Code>NoSuchKey</Code><Key>" + name + "</Key></Error>");
        }
    }

    private static String md5(byte[] body) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(body)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}

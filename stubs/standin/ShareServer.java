// Stand-in for the share server (events.example, share.example): keeps shared events by id in memory, answers their id
// and short URL, returns a stored event by id, and records install referrals.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ShareServer implements HttpHandler {
    private final Map<String, byte[]> events = new ConcurrentHashMap<>();
    /** Referral bodies received, in order (a test reads them). */
    public static final List<byte[]> referrals = new ArrayList<>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/api/referral") && method.equals("POST")) {
            synchronized (referrals) {
                referrals.add(StandIns.readBody(exchange));
            }
            StandIns.reply(exchange, 200, "application/json", "{}");
        } else if (path.equals("/api/event") && method.equals("POST")) {
            store(exchange, UUID.randomUUID().toString().replace("-", "").substring(0, 12), 201);
        } else if (path.startsWith("/api/event/") && path.length() > 11 && method.equals("PUT")) {
            store(exchange, path.substring(11), 200);
        } else if (path.startsWith("/api/event/") && method.equals("GET")) {
            byte[] event = events.get(path.substring(11));
            if (event == null) {
                StandIns.reply(exchange, 404, "text/plain", "not found");
            } else {
                StandIns.reply(exchange, 200, "application/json", event);
            }
        } else {
            StandIns.reply(exchange, 404, "text/plain", "not found");
        }
    }

    private void store(HttpExchange exchange, String id, int status) throws IOException {
        events.put(id, StandIns.readBody(exchange));
        StandIns.reply(exchange, status, "application/json",
                "{\"eventId\":\"" + id + "\",\"shortUrl\":\"http://share.example/v?id=" + id + "\"}");
    }
}

// Stand-in for the Pixabay proxy (http://bg.example:8080/proxy/pixabay): searches a few generated solid-colour PNGs by their
// tags with the query parameters PixabayClient sends, pages the hits and serves the images under http://bg.example:8080/images/.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class PixabayProxy implements HttpHandler {
    private static final String BASE = "http://bg.example:8080/images/";
    private static final String[] COLOURS = {"red", "orange", "yellow", "green", "teal", "blue", "purple", "pink", "brown", "gray", "black", "white"};
    private static final int[] RGB = {0xE53935, 0xFB8C00, 0xFDD835, 0x43A047, 0x00897B, 0x1E88E5, 0x8E24AA, 0xD81B60, 0x6D4C41, 0x757575, 0x000000, 0xFFFFFF};
    /** Image id i (1..36) has colour (i-1)%12 and theme (i-1)/12; the sky and sea images are editors' choice. */
    private static final String[] THEMES = {"sky", "sea", "city"};
    private static final Pattern IMAGE = Pattern.compile("/images/(\\d+)_(preview|web)\\.png");

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Matcher m = IMAGE.matcher(path);
        int id = m.matches() ? Integer.parseInt(m.group(1)) : 0;
        if (id >= 1 && id <= 36) {
            // previews are 9x12, web-format images 48x64 (vertical, as the client asks)
            int scale = "web".equals(m.group(2)) ? 16 : 3;
            StandIns.reply(exchange, 200, "image/png", png(RGB[(id - 1) % 12], 3 * scale, 4 * scale));
        } else if (path.startsWith("/proxy/pixabay")) {
            StandIns.reply(exchange, 200, "application/json", search(params(exchange.getRequestURI().getRawQuery())));
        } else {
            StandIns.reply(exchange, 404, "text/plain", "not found");
        }
    }

    private static Map<String, String> params(String rawQuery) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    /** q comes URL-encoded once (as Pixabay asks), decoded with the other parameters; every word of it must be one of an
     *  image's tags. */
    private static String search(Map<String, String> params) throws IOException {
        String q = params.containsKey("q") ? params.get("q").trim().toLowerCase() : "";
        boolean editorsChoice = "true".equals(params.get("editors_choice"));
        List<Integer> hits = new ArrayList<Integer>();
        for (int id = 1; id <= 36; id++) {
            List<String> tags = tags(id);
            // Only exact tag words match, and parameters such as orientation, image_type or
            // category are never read, unlike Pixabay, whose search also filters on them.
            if ((q.isEmpty() || tags.containsAll(Arrays.asList(q.split("\\s+")))) && (!editorsChoice || (id - 1) / 12 < 2)) {
                hits.add(id);
            }
        }
        if ("latest".equals(params.get("order"))) {
            Collections.reverse(hits);
        }
        // per_page is not held to Pixabay's 3 to 200 range, and a page past the last hit gives an
        // empty hits list rather than Pixabay's out-of-range error.
        int perPage = params.containsKey("per_page") ? Integer.parseInt(params.get("per_page")) : 20;
        int page = params.containsKey("page") ? Integer.parseInt(params.get("page")) : 1;
        StringBuilder json = new StringBuilder("{\"total\":" + hits.size() + ",\"totalHits\":" + hits.size() + ",\"hits\":[");
        for (int i = (page - 1) * perPage; i < Math.min(hits.size(), page * perPage); i++) {
            int id = hits.get(i);
            // Each hit carries only id, tags, previewURL and webformatURL, while Pixabay's hits
            // also have fields such as pageURL, largeImageURL, imageWidth and user.
            json.append(i > (page - 1) * perPage ? "," : "").append("{\"id\":").append(id)
                    .append(",\"tags\":\"").append(String.join(", ", tags(id)))
                    .append("\",\"previewURL\":\"").append(BASE).append(id).append("_preview.png")
                    .append("\",\"webformatURL\":\"").append(BASE).append(id).append("_web.png\"}");
        }
        return json.append("]}").toString();
    }

    private static List<String> tags(int id) {
        return Arrays.asList(COLOURS[(id - 1) % 12], THEMES[(id - 1) / 12], "background");
    }

    private static byte[] png(int rgb, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}

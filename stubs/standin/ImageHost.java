// Stand-in for the upgrade image host (images.example): /<name>.png answers a small solid PNG whose colour is made from
// the name; any other path is 404.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class ImageHost implements HttpHandler {
    private static final Pattern PNG = Pattern.compile("/([\\w.-]+)\\.png");

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Matcher m = PNG.matcher(exchange.getRequestURI().getPath());
        if (!m.matches()) {
            StandIns.reply(exchange, 404, "text/plain", "no image");
            return;
        }
        BufferedImage image = new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB);
        int rgb = new Color(m.group(1).hashCode() | 0x404040).getRGB();
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        StandIns.reply(exchange, 200, "image/png", out.toByteArray());
    }
}

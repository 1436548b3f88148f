/*
 * Stand-in for the web pages that links in messages point at. GET /pages/{name} is a plain HTML
 * page about that name (its words, split at '-') with Open Graph tags: og:title, og:description,
 * og:site_name, og:url and og:image (relative, /pages/{name}.png); with ?bare it has only its
 * <title>. GET /pages/{name}.png is the page's image, a square of one colour that the name picks.
 */
package backend;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public final class PagesApi implements BackendServer.Api {
    private final String host;

    PagesApi(String host) {
        this.host = host;
    }

    @Override
    public MockResponse handle(RecordedRequest request, String path) throws Exception {
        String name = path.startsWith("/pages/") && request.getMethod().equals("GET") ? path.substring(7) : "";
        if (name.isEmpty() || name.contains("/")) {
            return null;
        }
        if (name.endsWith(".png")) {
            BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            int color = Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.6f, 0.9f);
            for (int x = 0; x < 64; x++) {
                for (int y = 0; y < 64; y++) {
                    image.setRGB(x, y, color);
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            return new MockResponse().setHeader("Content-Type", "image/png").setBody(new Buffer().write(png.toByteArray()));
        }
        String title = Character.toUpperCase(name.charAt(0)) + name.substring(1).replace('-', ' ');
        StringBuilder page = new StringBuilder("<!DOCTYPE html>\n<html><head><title>").append(title).append("</title>\n");
        if (!request.getRequestUrl().queryParameterNames().contains("bare")) {
            page.append(meta("og:title", title)).append(meta("og:description", "All about " + title.toLowerCase() + "."))
                    .append(meta("og:site_name", "Pages on " + host)).append(meta("og:url", "https://" + host + path))
                    .append(meta("og:image", "/pages/" + name + ".png"));
        }
        page.append("</head>\n<body><h1>").append(title).append("</h1></body></html>\n");
        return new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody(page.toString());
    }

    private static String meta(String property, String content) {
        return "<meta property=\"" + property + "\" content=\"" + content + "\">\n";
    }
}

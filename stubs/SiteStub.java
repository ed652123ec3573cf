/*
 * Stand-in for the newspaper's web site, which cannot be reached from here. It serves, for every
 * feed URL in Constants.newsFeedUrl, an RSS 2.0 feed built from stubs/articles.txt with pubDates
 * placed relative to now; for each item's link an HTML page with the body in #article_body and
 * an <img> on the same site; for that image a small real PNG; 404 for anything else.
 *
 * The app reaches it as an HTTP proxy: start it, then run the app's JVM with
 * -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>. From the project's root:
 *   java stubs/SiteStub.java 8089
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.imageio.ImageIO;

public class SiteStub {

    static final String FEED_PREFIX = "/2011/index.php/feed/";
    static final String FEED_SUFFIX = "/index.1.rss";

    private final List<String[]> articles = new ArrayList<String[]>();
    private final HttpServer server;

    public SiteStub(File data, int port) throws IOException {
        for (String line : Files.readAllLines(data.toPath(), StandardCharsets.UTF_8)) {
            if (!line.isEmpty() && !line.startsWith("#"))
                articles.add(line.split("\\|"));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        // Whatever host the app asks for, links and pictures stay on that host.
        String site = "http://" + exchange.getRequestHeaders().getFirst("Host");
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith(FEED_PREFIX) && path.endsWith(FEED_SUFFIX)) {
            String feed = path.substring(FEED_PREFIX.length(), path.length() - FEED_SUFFIX.length());
            String rss = feed(site, feed);
            if (rss != null) {
                send(exchange, 200, "application/rss+xml; charset=utf-8", rss.getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
        for (int i = 0; i < articles.size(); i++) {
            if (path.equals(link("", i))) {
                send(exchange, 200, "text/html; charset=utf-8", page(site, i).getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (path.equals(image("", i))) {
                send(exchange, 200, "image/png", png(i));
                return;
            }
        }
        send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
    }

    private String feed(String site, String feed) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        // The site writes its own zone, whatever the reader's.
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<rss version=\"2.0\"><channel><title>" + feed + "</title><link>" + site + "</link>\n");
        boolean found = false;
        for (int i = 0; i < articles.size(); i++) {
            String[] a = articles.get(i);
            if (!a[0].equals(feed))
                continue;
            found = true;
            long hours = Long.parseLong(a[1]);
            Date date = new Date(System.currentTimeMillis() - hours * 3600L * 1000L);
            rss.append("<item><title>").append(escape(a[2])).append("</title>")
                    .append("<link>").append(link(site, i)).append("</link>")
                    .append("<description>").append(escape(a[3])).append("</description>")
                    .append("<pubDate>").append(format.format(date)).append("</pubDate></item>\n");
        }
        return found ? rss.append("</channel></rss>\n").toString() : null;
    }

    private String page(String site, int i) {
        String[] a = articles.get(i);
        return "<!DOCTYPE html><html><head><title>" + escape(a[2]) + "</title></head><body>"
                + "<h1>" + escape(a[2]) + "</h1><div id=\"article_body\"><p><img src=\"" + image(site, i) + "\"></p>"
                + "<p>" + escape(a[3]) + "</p><p>The full story follows here.</p></div></body></html>";
    }

    /** A picture of its own colour for each article. */
    private byte[] png(int i) throws IOException {
        BufferedImage picture = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        Color color = Color.getHSBColor(i / (float) articles.size(), 0.6f, 0.8f);
        for (int x = 0; x < 160; x++)
            for (int y = 0; y < 120; y++)
                picture.setRGB(x, y, color.getRGB());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(picture, "png", out);
        return out.toByteArray();
    }

    public static String link(String site, int i) {
        return site + "/2011/index.php/article/" + i + ".html";
    }

    public static String image(String site, int i) {
        return site + "/images/" + i + ".png";
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        SiteStub stub = new SiteStub(new File("stubs/articles.txt"), port);
        System.out.println("Site stand-in on 127.0.0.1:" + stub.getPort());
    }
}

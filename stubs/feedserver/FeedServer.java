/*
 * Stand-in for the feed servers the app reads: the air-alert service (AirAlerts.url), channel
 * preview pages (TelegramPreview.server, read by BridgeFeed and UpdateCheck), short map links
 * (LinkResolver.shortLinkServer) and the map style (OfflineMaps.styleUrl). Run with the JDK alone:
 *   java stubs/feedserver/FeedServer.java <folder> [port]
 * The folder may hold:
 *   alerts.tsv           region <TAB> true|false: the alert states at start;
 *   channels/<name>/     one file per post: <id>.txt is a text post, <id>.doc a document post
 *                        whose first line is the document's title; the file's time is the post's;
 *   links.tsv            code <TAB> target: GET /<code> redirects to target (a /path is a further hop);
 *   style.json           the map style; stubs/feedserver holds a plain one.
 * GET  /alerts                          {"states": {"<region>": {"alertnow": bool, "changed": str}}}
 * POST /alerts?region=<region>&on=true  changes a region's state while the server runs
 * GET  /s/<name>[?before=<id>]          the channel's newest 20 posts (older than id), oldest first
 * GET  /style.json                      the folder's style.json
 * Posts and links are read from the folder on each request, so they can be changed too.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FeedServer {
    static File dir;
    /** region -> {alert on, when it last changed} */
    static final Map<String, Object[]> states = new TreeMap<>();

    public static void main(String[] args) throws Exception {
        dir = new File(args[0]);
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8091;
        for (String[] row : rows(new File(dir, "alerts.tsv"))) states.put(row[0], new Object[]{Boolean.parseBoolean(row[1]), now()});
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/alerts", FeedServer::alerts);
        server.createContext("/s/", FeedServer::channel);
        server.createContext("/style.json", FeedServer::style);
        server.createContext("/", FeedServer::link);
        server.start();
        System.out.println("feed server on http://127.0.0.1:" + port + " serving " + dir);
    }

    static String now() {
        return DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC).format(Instant.now());
    }

    static List<String[]> rows(File f) throws IOException {
        List<String[]> out = new ArrayList<>();
        if (!f.isFile()) return out;
        for (String l : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            String[] r = l.split("\t");
            if (r.length >= 2) out.add(r);
        }
        return out;
    }

    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(b); }
    }

    static String json(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static synchronized void alerts(HttpExchange ex) throws IOException {
        if (ex.getRequestMethod().equals("POST")) {
            Map<String, String> q = query(ex);
            if (q.get("region") == null) { send(ex, 400, "text/plain", "region missing\n"); return; }
            states.put(q.get("region"), new Object[]{Boolean.parseBoolean(q.get("on")), now()});
        }
        StringBuilder sb = new StringBuilder("{\"states\": {");
        String sep = "";
        for (Map.Entry<String, Object[]> e : states.entrySet()) {
            sb.append(sep).append(json(e.getKey())).append(": {\"alertnow\": ").append(e.getValue()[0])
              .append(", \"changed\": ").append(json((String) e.getValue()[1])).append("}");
            sep = ", ";
        }
        send(ex, 200, "application/json", sb.append("}}\n").toString());
    }

    static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("\n", "<br/>");
    }

    static void channel(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring(3);
        File[] files = new File(dir, "channels/" + name).listFiles((d, n) -> n.matches("\\d+\\.(txt|doc)"));
        if (files == null) { send(ex, 404, "text/plain", "no channel " + name + "\n"); return; }
        String before = query(ex).get("before");
        TreeMap<Long, File> posts = new TreeMap<>();
        for (File f : files) {
            long id = Long.parseLong(f.getName().substring(0, f.getName().indexOf('.')));
            if (before == null || id < Long.parseLong(before)) posts.put(id, f);
        }
        while (posts.size() > 20) posts.pollFirstEntry();
        StringBuilder sb = new StringBuilder("<html><body><section class=\"tgme_channel_history\">\n");
        for (Map.Entry<Long, File> e : posts.entrySet()) {
            String text = Files.readString(e.getValue().toPath(), StandardCharsets.UTF_8).strip();
            sb.append("<div class=\"tgme_widget_message_wrap\"><div class=\"tgme_widget_message\" data-post=\"")
              .append(name).append('/').append(e.getKey()).append("\">");
            if (e.getValue().getName().endsWith(".doc"))
                sb.append("<div class=\"tgme_widget_message_document_title\" dir=\"auto\">").append(html(text.lines().findFirst().orElse(""))).append("</div>");
            else
                sb.append("<div class=\"tgme_widget_message_text js-message_text\" dir=\"auto\">").append(html(text)).append("</div>");
            sb.append("<a class=\"tgme_widget_message_date\" href=\"https://t.me/").append(name).append('/').append(e.getKey())
              .append("\"><time datetime=\"").append(Instant.ofEpochMilli(e.getValue().lastModified()).atOffset(ZoneOffset.UTC))
              .append("\" class=\"time\"></time></a></div></div>\n");
        }
        send(ex, 200, "text/html", sb.append("</section></body></html>\n").toString());
    }

    static void style(HttpExchange ex) throws IOException {
        File f = new File(dir, "style.json");
        if (!f.isFile()) { send(ex, 404, "text/plain", "no style.json\n"); return; }
        send(ex, 200, "application/json", Files.readString(f.toPath(), StandardCharsets.UTF_8));
    }

    static void link(HttpExchange ex) throws IOException {
        String code = ex.getRequestURI().getPath().substring(1);
        for (String[] row : rows(new File(dir, "links.tsv"))) {
            if (row[0].equals(code)) {
                ex.getResponseHeaders().set("Location", row[1]);
                send(ex, 302, "text/plain", "");
                return;
            }
        }
        send(ex, 404, "text/plain", "no link " + code + "\n");
    }
}

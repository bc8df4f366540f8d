/*
 * Stand-in for the radio share server (WifiShare.baseUrl and CellShare.baseUrl; the protocol is in
 * the comment at WifiShare). Run with the JDK alone:
 *   java stubs/shareserver/ShareServer.java <port> [--rate-limit]
 * POST /wifi keeps the newest row of each key in the dump; GET /wifi returns the dump.
 * POST /cells stores the rows and answers with how many it holds; with --rate-limit it answers 429.
 * The rows are kept in memory and appended to share-wifi.tsv and share-cells.tsv in the working folder.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ShareServer {
    private static final Map<String, String> wifi = new LinkedHashMap<>();
    private static final List<String> cells = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        boolean rateLimit = args.length > 1 && args[1].equals("--rate-limit");
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/wifi", ex -> {
            synchronized (wifi) {
                if (ex.getRequestMethod().equals("POST")) {
                    List<String> rows = lines(ex);
                    for (String row : rows) wifi.put(row.split("\t", 2)[0], row);
                    keep("share-wifi.tsv", rows);
                    answer(ex, 200, wifi.size() + "\n");
                } else {
                    StringBuilder dump = new StringBuilder();
                    for (String row : wifi.values()) dump.append(row).append('\n');
                    answer(ex, 200, dump.toString());
                }
            }
        });
        server.createContext("/cells", ex -> {
            synchronized (cells) {
                if (rateLimit) { answer(ex, 429, "rate limit\n"); return; }
                List<String> rows = lines(ex);
                cells.addAll(rows);
                keep("share-cells.tsv", rows);
                System.out.println("cells: " + rows.size() + " rows, " + cells.size() + " held");
                answer(ex, 200, cells.size() + "\n");
            }
        });
        server.start();
        System.out.println("share server on port " + port + (rateLimit ? " (rate limit)" : ""));
    }

    private static List<String> lines(HttpExchange ex) throws IOException {
        List<String> rows = new ArrayList<>();
        for (String l : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("\n"))
            if (!l.isBlank() && !l.startsWith("#")) rows.add(l);
        return rows;
    }

    private static void keep(String file, List<String> rows) throws IOException {
        try (FileWriter w = new FileWriter(file, StandardCharsets.UTF_8, true)) {
            for (String row : rows) w.write(row + "\n");
        }
    }

    private static void answer(HttpExchange ex, int code, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(b); }
    }
}

/*
 * Stand-in for the region data server (RegionDownload's baseUrl). Run with the JDK alone:
 *   java stubs/dataserver/DataServer.java <folder> [port]
 * The folder holds regions.tsv and the pack files. Each regions.tsv line is
 *   id <TAB> name <TAB> south,west,north,east <TAB> file.gz file.gz ...
 * and the line with id "country" (bbox "-") lists the whole country's files. A listed X.gz is
 * served as it is, or made once from a plain X in the folder. GET /manifest2.json gives the
 * manifest (the format is at RegionDownload's parser) with every size and sha256 computed from the
 * files; GET /<file>.gz serves the file and honours Range: bytes=N- / N-M.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class DataServer {
    static final Map<String, File> served = new HashMap<>();

    public static void main(String[] args) throws Exception {
        File dir = new File(args[0]);
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8090;
        File tmp = Files.createTempDirectory("dataserver").toFile();
        tmp.deleteOnExit();
        StringBuilder regions = new StringBuilder();
        String country = "[]";
        long newest = 0;
        for (String line : Files.readAllLines(new File(dir, "regions.tsv").toPath(), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\t");
            StringBuilder files = new StringBuilder();
            for (String name : f[3].trim().split(" +")) {
                File gz = gz(dir, tmp, name);
                newest = Math.max(newest, gz.lastModified());
                served.put(name, gz);
                String[] plain = sizeAndSha(new GZIPInputStream(new FileInputStream(gz)));
                String[] packed = sizeAndSha(new FileInputStream(gz));
                String base = name.replaceAll("\\.gz$", "");
                if (files.length() > 0) files.append(",");
                files.append(String.format("{\"file\":%s,\"kind\":%s,\"size\":%s,\"sha256\":\"%s\",\"gzSize\":%s,\"gzSha256\":\"%s\"}",
                    q(name), q(base.substring(base.lastIndexOf('.') + 1)), plain[0], plain[1], packed[0], packed[1]));
            }
            if (f[0].equals("country")) { country = "[" + files + "]"; continue; }
            if (regions.length() > 0) regions.append(",");
            regions.append(String.format("{\"id\":%s,\"name\":%s,\"bbox\":[%s],\"files\":[%s]}", q(f[0]), q(f[1]), f[2], files));
        }
        String data = new SimpleDateFormat("yyyy-MM-dd").format(new Date(newest));
        byte[] manifest = String.format("{\"data\":%s,\"country\":%s,\"regions\":[%s]}", q(data), country, regions)
            .getBytes(StandardCharsets.UTF_8);

        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", ex -> {
            try {
                String name = ex.getRequestURI().getPath().substring(1);
                if (name.equals("manifest2.json")) {
                    ex.getResponseHeaders().set("Content-Type", "application/json");
                    ex.sendResponseHeaders(200, manifest.length);
                    ex.getResponseBody().write(manifest);
                } else if (served.containsKey(name)) {
                    send(ex, served.get(name));
                } else {
                    ex.sendResponseHeaders(404, -1);
                }
            } finally {
                ex.close();
            }
        });
        server.start();
        System.out.println("data server: http://localhost:" + server.getAddress().getPort() + "/ (" + served.size() + " files)");
    }

    /** The .gz to serve: the folder's own, or the plain file gzipped once into [tmp]. */
    static File gz(File dir, File tmp, String name) throws IOException {
        File own = new File(dir, name);
        if (own.exists()) return own;
        File out = new File(tmp, name);
        try (InputStream in = new FileInputStream(new File(dir, name.replaceAll("\\.gz$", "")));
             OutputStream o = new GZIPOutputStream(Files.newOutputStream(out.toPath()))) {
            in.transferTo(o);
        }
        out.deleteOnExit();
        return out;
    }

    static String[] sizeAndSha(InputStream in) throws IOException {
        try (in) {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[65536];
            long size = 0;
            for (int n; (n = in.read(buf)) > 0; size += n) md.update(buf, 0, n);
            StringBuilder hex = new StringBuilder();
            for (byte b : md.digest()) hex.append(String.format("%02x", b));
            return new String[] {Long.toString(size), hex.toString()};
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    /** The whole file, or the part a Range header asks for (206). */
    static void send(HttpExchange ex, File f) throws IOException {
        long len = f.length(), from = 0, to = len - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        ex.getResponseHeaders().set("Content-Type", "application/gzip");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (range != null && range.startsWith("bytes=")) {
            String[] r = range.substring(6).split("-", 2);
            from = Long.parseLong(r[0]);
            if (!r[1].isEmpty()) to = Math.min(Long.parseLong(r[1]), len - 1);
            if (from >= len) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + len);
            ex.sendResponseHeaders(206, to - from + 1);
        } else {
            ex.sendResponseHeaders(200, len);
        }
        try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
            in.seek(from);
            byte[] buf = new byte[65536];
            OutputStream out = ex.getResponseBody();
            for (long left = to - from + 1; left > 0; ) {
                int n = in.read(buf, 0, (int) Math.min(buf.length, left));
                if (n < 0) break;
                out.write(buf, 0, n);
                left -= n;
            }
        }
    }

    static String q(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}

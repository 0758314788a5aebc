/*
 * Stand-in for a music source's web service: a tiny HTTP server on 127.0.0.1 over a folder of
 * audio files named "Artist - Title.ext". GET /search?q=&page=&size= lists matching files (id,
 * title, artist, album per line, tab-separated), /resolve?id= answers the file's URL, /files/NAME
 * serves its bytes (with Range). After `quota` searches and resolves it answers 429.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public final class CatalogServer implements AutoCloseable {
    private final File dir;
    private final AtomicInteger quota;
    private final HttpServer http;

    public CatalogServer(File dir, int quota) throws IOException {
        this.dir = dir;
        this.quota = new AtomicInteger(quota);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/search", ex -> answer(ex, search(query(ex))));
        http.createContext("/resolve", ex -> answer(ex, resolve(query(ex))));
        http.createContext("/files/", this::file);
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    private String search(Map<String, String> q) {
        if (quota.getAndDecrement() <= 0) return null;
        String word = q.getOrDefault("q", "").toLowerCase(Locale.ROOT);
        int page = Integer.parseInt(q.getOrDefault("page", "1"));
        int size = Integer.parseInt(q.getOrDefault("size", "30"));
        String[] names = dir.list();
        Arrays.sort(names);
        StringBuilder out = new StringBuilder();
        int skip = (page - 1) * size, n = 0;
        for (String name : names) {
            if (!name.toLowerCase(Locale.ROOT).contains(word) || n++ < skip || n > skip + size) continue;
            String base = name.replaceFirst("\\.[^.]*$", "");
            int dash = base.indexOf(" - ");
            String artist = dash < 0 ? "" : base.substring(0, dash);
            String title = dash < 0 ? base : base.substring(dash + 3);
            out.append(name).append('\t').append(title).append('\t').append(artist).append('\t').append('\n');
        }
        return out.toString();
    }

    private String resolve(Map<String, String> q) {
        if (quota.getAndDecrement() <= 0) return null;
        String id = q.getOrDefault("id", "");
        if (!new File(dir, id).isFile()) return "";
        return url() + "/files/" + URLEncoder.encode(id, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> m = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) for (String kv : raw.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) m.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    /** null: quota used up (429); "": nothing there (404). */
    private static void answer(HttpExchange ex, String body) throws IOException {
        int code = body == null ? 429 : body.isEmpty() && ex.getRequestURI().getPath().equals("/resolve") ? 404 : 200;
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(bytes);
        }
    }

    private void file(HttpExchange ex) throws IOException {
        File f = new File(dir, URLDecoder.decode(ex.getRequestURI().getRawPath().substring("/files/".length()), StandardCharsets.UTF_8));
        if (!f.isFile()) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        long len = f.length(), from = 0;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            from = Long.parseLong(range.substring(6, range.indexOf('-')));
            ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (len - 1) + "/" + len);
        }
        ex.getResponseHeaders().add("Accept-Ranges", "bytes");
        ex.sendResponseHeaders(range == null ? 200 : 206, len - from);
        try (RandomAccessFile in = new RandomAccessFile(f, "r"); OutputStream o = ex.getResponseBody()) {
            in.seek(from);
            byte[] buf = new byte[64 * 1024];
            for (int r; (r = in.read(buf)) > 0; ) o.write(buf, 0, r);
        }
    }

    @Override
    public void close() {
        http.stop(0);
    }
}

/*
 * Stand-in for the two web APIs that BuiltinMetadata calls (music.163.com: search, song detail,
 * lyric; lyrics.kugou.com: search, download) and the album pictures that the song details point at
 * (on an image host of its own, COVER_HOST), which can't be reached here. It is an HTTP proxy on
 * 127.0.0.1 that answers CONNECT itself: the tunnel is ended with TLS under a certificate for those
 * host names (target/metadata-stub.p12, made by the build with keytool) and the requests inside are
 * answered from the small catalogue below, by a real lookup of each query; an album picture is a
 * small solid PNG that it makes, in a colour of its own per album. The tests' JVM reaches it
 * by configuration alone: https.proxyHost/https.proxyPort and javax.net.ssl.trustStore (pom.xml).
 */
package stubs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Unlike a real HTTPS proxy, it answers 200 to every CONNECT without reaching the named host. It
 * ends TLS itself with the key in the trust store and serves each request on the tunnel from
 * CATALOGUE. Only the request target counts: the method and any request body are never read. An
 * album picture that matches no entry gives a 404 with an empty body, while an API path it does
 * not know still gets 200 with an empty JSON object.
 */
public final class MetadataServer implements AutoCloseable {
    /** id, title, artist, album, year, track number, lyrics. */
    private static final String[][] CATALOGUE = {
        {"101", "Blue Moon", "Ann", "Night Songs", "2019", "3", "[00:00.00]Blue moon you saw me\n[00:05.00]standing alone"},
        {"102", "Blue Sky", "Bo", "Day Songs", "2021", "1", "[00:00.00]Under a blue sky\n[00:04.00]we walk"},
        {"103", "Red Sun", "Cy", "Colours", "2015", "7", "[00:00.00]Red sun rising\n[00:06.00]over the hill"},
        {"104", "Quiet Song", "Di", "Silence", "2010", "2", "[ti:Quiet Song]\n[ar:Di]"},
    };

    static final String COVER_HOST = "covers.metadata.invalid";

    private final ServerSocket proxy;
    private final SSLContext tls;
    private final Thread acceptor;

    public MetadataServer() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        char[] pass = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        proxy = new ServerSocket(Integer.getInteger("https.proxyPort"), 50, InetAddress.getLoopbackAddress());
        acceptor = new Thread(this::accept, "metadata-stub");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void accept() {
        while (!proxy.isClosed()) {
            try {
                Socket s = proxy.accept();
                Thread t = new Thread(() -> tunnel(s));
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** CONNECT host:443 → 200 → TLS as that host → HTTP/1.1 requests until the client closes. */
    private void tunnel(Socket raw) {
        try (raw) {
            String connect = readHead(raw.getInputStream()).get(0);
            String host = connect.split(" ")[1].split(":")[0];
            raw.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(raw, host, 443, false);
            ssl.setUseClientMode(false);
            while (true) {
                List<String> head = readHead(ssl.getInputStream());
                if (head.isEmpty()) return;
                String target = head.get(0).split(" ")[1];
                boolean picture = host.equals(COVER_HOST);
                byte[] body = picture ? cover(target) : answer(host, target).toString().getBytes(StandardCharsets.UTF_8);
                OutputStream out = ssl.getOutputStream();
                out.write(((body.length == 0 ? "HTTP/1.1 404 Not Found" : "HTTP/1.1 200 OK") + "\r\nContent-Type: "
                    + (picture ? "image/png" : "application/json") + "\r\nContent-Length: " + body.length + "\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII));
                out.write(body);
                out.flush();
            }
        } catch (IOException | org.json.JSONException e) {
            // the client went away
        }
    }

    private static List<String> readHead(java.io.InputStream in) throws IOException {
        List<String> lines = new ArrayList<>();
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0) {
            if (c == '\n') {
                String l = line.toString(StandardCharsets.UTF_8).trim();
                line.reset();
                if (l.isEmpty()) return lines;
                lines.add(l);
            } else {
                line.write(c);
            }
        }
        return lines;
    }

    private static Map<String, String> query(String target) {
        Map<String, String> q = new HashMap<>();
        int i = target.indexOf('?');
        if (i >= 0) for (String kv : target.substring(i + 1).split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) q.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    /** Songs whose title is in the query text. */
    private static List<String[]> find(String text) {
        List<String[]> out = new ArrayList<>();
        String t = text.toLowerCase(Locale.ROOT);
        for (String[] s : CATALOGUE) if (t.contains(s[1].toLowerCase(Locale.ROOT))) out.add(s);
        return out;
    }

    private static String[] byId(String id) {
        for (String[] s : CATALOGUE) if (s[0].equals(id)) return s;
        return null;
    }

    private static JSONObject answer(String host, String target) throws org.json.JSONException {
        Map<String, String> q = query(target);
        String path = target.split("\\?")[0];
        JSONObject out = new JSONObject();
        JSONArray list = new JSONArray();
        if (host.equals("music.163.com") && path.equals("/api/search/get")) {
            for (String[] s : find(q.getOrDefault("s", ""))) list.put(new JSONObject().put("id", Long.parseLong(s[0])));
            out.put("result", new JSONObject().put("songs", list));
        } else if (host.equals("music.163.com") && path.equals("/api/song/detail")) {
            for (String id : q.getOrDefault("ids", "[]").replaceAll("[\\[\\] ]", "").split(",")) {
                String[] s = byId(id);
                if (s == null) continue;
                // The catalogue holds only a year, so publishTime is always 1 June of that year at
                // midnight UTC: 2019 gives 1559347200000.
                long published = java.time.LocalDate.of(Integer.parseInt(s[4]), 6, 1).atStartOfDay(java.time.ZoneOffset.UTC).toInstant().toEpochMilli();
                list.put(new JSONObject().put("id", Long.parseLong(s[0])).put("name", s[1]).put("no", Integer.parseInt(s[5]))
                    .put("artists", new JSONArray().put(new JSONObject().put("name", s[2])))
                    .put("album", new JSONObject().put("name", s[3]).put("publishTime", published)
                        .put("picUrl", "https://" + COVER_HOST + "/album/" + s[0] + ".png")));
            }
            out.put("songs", list);
        } else if (host.equals("music.163.com") && path.equals("/api/song/lyric")) {
            String[] s = byId(q.getOrDefault("id", ""));
            if (s != null) out.put("lrc", new JSONObject().put("lyric", s[6]));
        } else if (host.equals("lyrics.kugou.com") && path.equals("/search")) {
            for (String[] s : find(q.getOrDefault("keyword", ""))) list.put(new JSONObject().put("id", s[0]).put("accesskey", "k" + s[0]));
            out.put("candidates", list);
        } else if (host.equals("lyrics.kugou.com") && path.equals("/download")) {
            String[] s = byId(q.getOrDefault("id", ""));
            if (s != null && q.getOrDefault("accesskey", "").equals("k" + s[0])) {
                out.put("content", Base64.getEncoder().encodeToString(s[6].getBytes(StandardCharsets.UTF_8)));
            }
        }
        return out;
    }

    /** /album/{id}.png: a solid 64×64 picture whose hue follows the album's place in the catalogue. */
    private static byte[] cover(String target) throws IOException {
        for (int i = 0; i < CATALOGUE.length; i++) {
            if (!target.equals("/album/" + CATALOGUE[i][0] + ".png")) continue;
            BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(Color.getHSBColor((float) i / CATALOGUE.length, 0.6f, 0.8f));
            g.fillRect(0, 0, 64, 64);
            g.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(img, "png", png);
            return png.toByteArray();
        }
        return new byte[0];
    }

    @Override public void close() throws IOException {
        proxy.close();
    }
}

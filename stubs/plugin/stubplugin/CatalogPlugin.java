/*
 * Stand-in for a third-party music source plugin: a MusicPlugin packed as a jar by the build
 * (target/*-catalog-plugin.jar). It searches the catalogue that stubs/catalog/CatalogServer serves
 * on this machine; the server's address is the system property catalog.url.
 */
package stubplugin;

import android.content.Context;
import com.pelnevel.player.plugin.MusicPlugin;
import com.pelnevel.player.plugin.PluginLimitException;
import com.pelnevel.player.plugin.PluginLyrics;
import com.pelnevel.player.plugin.PluginMeta;
import com.pelnevel.player.plugin.PluginStream;
import com.pelnevel.player.plugin.PluginTrack;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Turns each search into a GET on the catalogue server and each returned tab-separated line of at
 * least four fields into a PluginTrack, and resolves a track to the trimmed body of /resolve. HTTP
 * 429 becomes PluginLimitException and any other non-200 an IOException, both thrown unchecked.
 * Cover, enrichment and lyric calls give null or empty lists, and resolve ignores its force flag.
 */
public final class CatalogPlugin implements MusicPlugin {

    private static String get(String path) throws IOException {
        String base = System.getProperty("catalog.url", "http://127.0.0.1:8765");
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        try {
            int code = c.getResponseCode();
            if (code == 429) throw new PluginLimitException("catalogue quota used up");
            if (code != 200) throw new IOException("catalogue answered HTTP " + code);
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                return out.toString(StandardCharsets.UTF_8);
            }
        } finally {
            c.disconnect();
        }
    }

    /** Kotlin's interface declares no checked exceptions: rethrow IOException (and PluginLimitException) as is. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    @Override public String getId() { return "stub.catalog"; }
    @Override public String getName() { return "Catalogue"; }
    @Override public String getVersion() { return "1.0"; }
    @Override public String getDescription() { return "Searches the local catalogue server"; }

    /** One line per track from the server: id, title, artist, album, tab-separated. */
    @Override
    public List<PluginTrack> search(String keyword, int page, int size, String quality) {
        List<PluginTrack> out = new ArrayList<>();
        String body;
        try {
            body = get("/search?q=" + enc(keyword) + "&page=" + page + "&size=" + size);
        } catch (IOException e) {
            throw CatalogPlugin.<RuntimeException>rethrow(e);
        }
        for (String line : body.split("\n")) {
            String[] f = line.split("\t", -1);
            if (f.length >= 4) out.add(new PluginTrack(f[0], f[1], f[2], f[3], "", quality, Collections.emptyMap()));
        }
        return out;
    }

    @Override
    public PluginStream resolve(PluginTrack track, String quality) {
        try {
            return new PluginStream(get("/resolve?id=" + enc(track.getId())).trim());
        } catch (IOException e) {
            throw CatalogPlugin.<RuntimeException>rethrow(e);
        }
    }

    @Override public PluginStream resolve(PluginTrack track, String quality, boolean force) { return resolve(track, quality); }
    @Override public String cover(PluginTrack track) { return null; }
    @Override public PluginMeta enrich(PluginTrack track, String quality) { return null; }
    @Override public String lyrics(String name, String artist) { return null; }
    @Override public List<PluginLyrics> searchLyrics(String name, String artist, long durationMs) { return Collections.emptyList(); }
    @Override public List<String> preferredMetadata() { return Collections.emptyList(); }
    @Override public boolean getProvidesSearch() { return true; }
    @Override public boolean getProvidesMetadata() { return false; }
    @Override public int getApiVersion() { return 2; }
    @Override public void attach(Context ctx) { }
}

/*
 * Stand-in for Android's MediaStore provider (authority "media"), which Robolectric does not have:
 * its rows live in an in-memory SQLite table, each one backed by a real file under root()
 * (RELATIVE_PATH/DISPLAY_NAME), so inserting, writing, querying, updating and deleting media work
 * on actual files. Register it with Robolectric.setupContentProvider(FileMediaStore.class, "media").
 * scan() is the media scanner's part: it indexes files put under root() directly, reading their tags
 * through FFmpeg (the app's FfAudio binding) and naming untagged ones after the file. As on a device,
 * the audio tables list only types the store knows as audio; other files are in the files table only.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FileMediaStore extends ContentProvider {
    /** The device's shared storage; tests point it at a temporary folder. */
    public static File root = new File("target/shared-storage");
    private SQLiteDatabase db;

    @Override public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT,"
            + " mime_type TEXT, relative_path TEXT, is_pending INTEGER DEFAULT 0, title TEXT, artist TEXT, album TEXT,"
            + " track INTEGER, year INTEGER, duration INTEGER, _size INTEGER, date_added INTEGER)");
        return true;
    }

    /** content://media/external/audio/media/7 names row 7; without an id, the whole table. */
    private static String where(Uri uri, String selection) {
        String last = uri.getLastPathSegment();
        String own = last != null && last.matches("\\d+") ? "_id = " + last
            : uri.getPathSegments().contains("audio") ? "mime_type LIKE 'audio/%'" : null;
        if (own == null) return selection;
        return selection == null ? own : own + " AND (" + selection + ")";
    }

    private static final java.util.Map<String, String> AUDIO_TYPES = java.util.Map.of(
        "flac", "audio/flac", "mp3", "audio/mpeg", "wav", "audio/x-wav", "m4a", "audio/mp4", "ogg", "audio/ogg");

    /** Indexes the files under root() that have no row yet. */
    public void scan(android.content.Context ctx) throws IOException {
        try (java.util.stream.Stream<java.nio.file.Path> all = java.nio.file.Files.walk(root.toPath())) {
            for (java.nio.file.Path p : (Iterable<java.nio.file.Path>) all.filter(java.nio.file.Files::isRegularFile)::iterator) {
                File f = p.toFile();
                try (Cursor c = db.query("files", null, "_data = ?", new String[] {f.getAbsolutePath()}, null, null, null)) {
                    if (c.moveToFirst()) continue;
                }
                String name = f.getName();
                String base = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
                com.pelnevel.player.audio.FfAudio.Tags tags = com.pelnevel.player.audio.FfAudio.INSTANCE.tags(ctx, Uri.fromFile(f).toString());
                ContentValues row = new ContentValues();
                row.put("_data", f.getAbsolutePath());
                row.put("_display_name", name);
                row.put("relative_path", root.toPath().relativize(p.getParent()) + "/");
                row.put("mime_type", AUDIO_TYPES.getOrDefault(name.substring(name.lastIndexOf('.') + 1).toLowerCase(), "application/octet-stream"));
                row.put("title", tags != null && !tags.getTitle().isEmpty() ? tags.getTitle() : base);
                row.put("artist", tags != null && !tags.getArtist().isEmpty() ? tags.getArtist() : "<unknown>");
                row.put("album", tags != null && !tags.getAlbum().isEmpty() ? tags.getAlbum() : "<unknown>");
                row.put("_size", f.length());
                row.put("date_added", f.lastModified() / 1000);
                db.insert("files", null, row);
            }
        }
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        return db.query("files", projection, where(uri, selection), args, null, null, sort);
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        String rel = values.getAsString("relative_path");
        File f = new File(new File(root, rel == null ? "" : rel), values.getAsString("_display_name"));
        try {
            f.getParentFile().mkdirs();
            if (!f.createNewFile()) return null;
        } catch (IOException e) {
            return null;
        }
        ContentValues row = new ContentValues(values);
        row.put("_data", f.getAbsolutePath());
        row.put("date_added", System.currentTimeMillis() / 1000);
        return ContentUris.withAppendedId(uri, db.insert("files", null, row));
    }

    /** An update (the writer's IS_PENDING = 0 at the end) also takes the file's size as it is now. */
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
        int n = db.update("files", values, where(uri, selection), args);
        try (Cursor c = query(uri, new String[] {"_id", "_data"}, selection, args, null)) {
            while (c.moveToNext()) db.execSQL("UPDATE files SET _size = ? WHERE _id = ?", new Object[] {new File(c.getString(1)).length(), c.getLong(0)});
        }
        return n;
    }

    @Override public int delete(Uri uri, String selection, String[] args) {
        try (Cursor c = query(uri, new String[] {"_data"}, selection, args, null)) {
            while (c.moveToNext()) new File(c.getString(0)).delete();
        }
        return db.delete("files", where(uri, selection), args);
    }

    @Override public String getType(Uri uri) {
        try (Cursor c = query(uri, new String[] {"mime_type"}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor c = query(uri, new String[] {"_data"}, null, null, null)) {
            if (!c.moveToFirst()) throw new FileNotFoundException(uri.toString());
            return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.parseMode(mode));
        }
    }
}

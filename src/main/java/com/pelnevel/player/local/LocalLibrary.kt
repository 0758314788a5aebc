package com.pelnevel.player.local

import android.content.ContentUris
import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Size

import androidx.documentfile.provider.DocumentFile

import com.pelnevel.player.audio.FfAudio
import com.pelnevel.player.model.Track
import com.pelnevel.player.prefs.AppPrefs

import java.io.File
import java.io.FileOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Bibliothèque des fichiers déjà téléchargés, indexée par [Track.matchKey].
 *
 * Deux sources :
 *  - si un dossier SAF est choisi dans les préférences : DocumentFile ;
 *  - sinon : MediaStore, dans Music/PelneVelPlayer (et l'ancien Music/24bit), avec la pochette
 *    embarquée dans le tag mise en cache disque.
 *
 * Le titre/artiste affichés proviennent des tags du fichier, avec repli sur le nom du fichier,
 * puis sur [com.pelnevel.player.audio.FfAudio] pour les formats exotiques (DSD, AIFF, WMA…).
 */
object LocalLibrary {

    /** L'index local, rempli par [scan]. */
    @Volatile private var entries: List<LocalEntry> = emptyList()
    /**
     * Rebuilt with entries on every change. With duplicate matchKeys, associateBy keeps the last
     * one in list order.
     */
    @Volatile private var byKey: Map<String, LocalEntry> = emptyMap()

    fun cached(): List<LocalEntry> = entries
    fun cachedTracks(): List<Track> = entries.map { it.track }
    fun find(matchKey: String): LocalEntry? = byKey[matchKey]

    val SUPPORTED_EXT: Set<String> get() = AUDIO_EXT

    /**
     * Enrichit les morceaux avec leur copie locale : pochette locale si la leur est vide, et
     * [Track.localUri] pour lire le fichier.
     */
    fun withLocal(list: List<Track>): List<Track> = list.map { t ->
        val e = byKey[t.matchKey] ?: return@map t
        // The track's own cover wins; the local cover is used only when it is blank.
        val cover = t.cover.ifBlank { e.track.cover }
        t.copy(cover = cover, localUri = e.track.localUri)
    }

    /** Supprime un fichier local ; rend true si c'est fait. */
    suspend fun delete(ctx: Context, t: Track): Boolean = withContext(Dispatchers.IO) {
        val uri = t.localUri
        if (uri.isBlank()) return@withContext false
        val parsed = Uri.parse(uri)
        // MediaStore URIs are removed through the ContentResolver; if that deletes nothing or
        // throws, the DocumentFile route is tried for SAF URIs. Exceptions count as a failure.
        val ok = runCatching { ctx.contentResolver.delete(parsed, null, null) > 0 }.getOrDefault(false)
            .let { if (it) true else runCatching {
                DocumentFile.fromSingleUri(ctx, parsed)?.delete() == true
            }.getOrDefault(false) }
        if (ok) {
            // Entries are matched on the exact localUri string, then byKey is rebuilt from the
            // filtered list.
            entries = entries.filter { it.track.localUri != t.localUri }
            byKey = entries.associateBy { it.track.matchKey }
        }
        ok
    }

    /** Lance le scan ; met à jour l'index et le rend. */
    suspend fun scan(ctx: Context): List<LocalEntry> = withContext(Dispatchers.IO) {
        // Any failure yields an empty list, which still replaces the current index.
        val out = runCatching {
            val tree = AppPrefs.downloadTree(ctx)
            if (tree != null) scanTree(ctx, tree) else scanMediaStore(ctx)
        }.getOrDefault(emptyList())
            .sortedWith(compareBy({ it.track.name.lowercase() }, { it.track.artist.lowercase() }))
        entries = out
        byKey = out.associateBy { it.track.matchKey }
        out
    }

    // ── MediaStore (Music/PelneVelPlayer/ + Music/24bit/) ───────────────────────────────────────
    private fun scanMediaStore(ctx: Context): List<LocalEntry> {
        val out = mutableListOf<LocalEntry>()
        // From Android Q, RELATIVE_PATH is relative ("Music/PelneVelPlayer/"); before that, DATA is
        // an absolute path, hence the leading and trailing % in the older patterns. Both forms
        // also match subfolders.
        val pathCol = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            MediaStore.Audio.Media.RELATIVE_PATH else MediaStore.Audio.Media.DATA
        // DISPLAY_NAME, SIZE et MIME sont indexés par MediaStore mais absents des tags.
        val projection = arrayOf(
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.SIZE,
            MediaStore.Audio.Media.MIME_TYPE,
            MediaStore.Audio.Media.DISPLAY_NAME,
            pathCol
        )
        val selection = "($pathCol LIKE ? OR $pathCol LIKE ?)"
        val args = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            arrayOf("Music/PelneVelPlayer%", "Music/24bit%")
        else arrayOf("%/Music/PelneVelPlayer/%", "%/Music/24bit/%")

        // (nom de fichier, taille) de chaque fichier déjà vu via les Audio.Media → sert à repérer
        // les fichiers en double rencontrés ensuite via les Files.
        val seen = mutableSetOf<String>()

        ctx.contentResolver.query(
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, args,
            "${MediaStore.Audio.Media.DATE_ADDED} DESC"
        )?.use { c ->
            while (c.moveToNext()) {
                // Column indexes follow the projection order (0 = _ID, 7 = DISPLAY_NAME, 8 =
                // path); reordering the projection means updating every getX(n).
                val id = c.getLong(0)
                val uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id)
                val display = c.getString(7).orEmpty()
                val title = c.getString(1)?.takeIf { it.isNotBlank() } ?: display
                // MediaStore reports "<unknown>" for a missing tag; it is turned into an empty
                // string.
                val artist = c.getString(2)?.takeIf { it != "<unknown>" }.orEmpty()
                val album = c.getString(3)?.takeIf { it != "<unknown>" }.orEmpty()
                val dur = c.getLong(4)
                val size = c.getLong(5)
                val mime = c.getString(6).orEmpty()

                // Les fichiers relus via MediaStore.Files ressortent sous un autre id : clé de dédoublonnage.
                seen.add("${display}|$size")

                // Pochette : embarquée dans le tag (vraie pochette d'album), sinon miniature système.
                val cover = thumbnail(ctx, uri, "ms2_$id")

                out += LocalEntry(
                    Track(
                        id = "local:$uri",
                        name = title,
                        artist = artist,
                        album = album,
                        cover = cover,
                        source = SOURCE_LOCAL,
                        localUri = uri.toString()
                    ),
                    size = size, durationMs = dur, mime = mime, displayName = display
                )
            }
        }

        // Formats exotiques absents de Audio.Media : passe d'appoint via MediaStore.Files.
        runCatching { out += scanFilesExtra(ctx, seen) }
        return out
    }

    /** Repart de MediaStore.Files pour les formats de [EXOTIC_EXT], absents de Audio.Media. */
    private fun scanFilesExtra(ctx: Context, seen: MutableSet<String>): List<LocalEntry> {
        val out = mutableListOf<LocalEntry>()
        val pathCol = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            MediaStore.Files.FileColumns.RELATIVE_PATH else MediaStore.Files.FileColumns.DATA
        val projection = arrayOf(
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.DISPLAY_NAME,
            MediaStore.Files.FileColumns.SIZE,
            MediaStore.Files.FileColumns.MIME_TYPE,
            pathCol
        )
        // One "DISPLAY_NAME LIKE ?" placeholder per entry of EXOTIC_EXT, after the two path
        // placeholders; args must keep that order (2 paths + 9 extensions = 11 arguments).
        val selection = "($pathCol LIKE ? OR $pathCol LIKE ?) AND (" +
            EXOTIC_EXT.joinToString(" OR ") { "${MediaStore.Files.FileColumns.DISPLAY_NAME} LIKE ?" } + ")"
        val base = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            arrayOf("Music/PelneVelPlayer%", "Music/24bit%")
        else arrayOf("%/Music/PelneVelPlayer/%", "%/Music/24bit/%")
        val args = base + EXOTIC_EXT.map { "%.$it" }.toTypedArray()

        ctx.contentResolver.query(
            MediaStore.Files.getContentUri("external"), projection, selection, args,
            "${MediaStore.Files.FileColumns.DATE_ADDED} DESC"
        )?.use { c ->
            while (c.moveToNext()) {
                val id = c.getLong(0)
                val name = c.getString(1).orEmpty()
                val size = c.getLong(2)
                // déjà indexé par le scan Audio.Media (même nom et même taille)
                if (name.isBlank() || name + "|" + size in seen) continue
                val ext = name.substringAfterLast('.', "").lowercase()
                // Keeps only names whose lowercased extension is in EXOTIC_EXT, whatever the
                // database LIKE matched.
                if (ext !in EXOTIC_EXT) continue
                val uri = ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), id)
                val entry = readDocument(ctx, uri, name, size) ?: continue
                // Also recording the entry here skips a second Files row with the same name and
                // size.
                seen.add(name + "|" + size)
                out += entry
            }
        }
        return out
    }

    // ── Arbre SAF : dossier choisi dans les préférences ───────────────────────────────────────
    private fun scanTree(ctx: Context, tree: Uri): List<LocalEntry> {
        val out = mutableListOf<LocalEntry>()
        val root = DocumentFile.fromTreeUri(ctx, tree) ?: return out
        walk(ctx, root, out, 0)
        return out
    }

    private fun walk(ctx: Context, dir: DocumentFile, out: MutableList<LocalEntry>, depth: Int) {
        // depth starts at 0 for the root, so the root and two levels of subfolders are read;
        // anything at depth 3 or below is ignored.
        if (depth > 2) return                       // profondeur limitée à trois niveaux
        for (f in dir.listFiles()) {
            if (f.isDirectory) walk(ctx, f, out, depth + 1)
            else {
                val name = f.name.orEmpty()
                val ext = name.substringAfterLast('.', "").lowercase()
                if (ext in AUDIO_EXT) readDocument(ctx, f.uri, name, f.length())?.let { out += it }
            }
        }
    }

    /** Lecture des tags et de la pochette d'un fichier de l'arbre SAF ou MediaStore.Files. */
    private fun readDocument(ctx: Context, uri: Uri, name: String, size: Long): LocalEntry? {
        // Default title: the file name without its extension ("track.flac" → "track"); a name with
        // no dot is kept whole.
        var title = name.substringBeforeLast('.')
        var artist = ""
        var album = ""
        var dur = 0L
        var cover = ""
        // Any retriever failure leaves the defaults above, and the FfAudio pass below still runs.
        runCatching {
            val r = MediaMetadataRetriever()
            try {
                r.setDataSource(ctx, uri)
                title = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)?.takeIf { it.isNotBlank() } ?: title
                artist = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST).orEmpty()
                album = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM).orEmpty()
                r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()?.let { dur = it }
                r.embeddedPicture?.let { if (it.isNotEmpty()) cover = saveCover(ctx, "saf_${uri.toString().hashCode()}", it) }
            } finally { runCatching { r.release() } }
        }
        // Les formats exotiques (DSD, AIFF, WMA…) sont relus via FfAudio. On y retombe aussi
        // quand la pochette ou les métadonnées manquent.
        val ext = name.substringAfterLast('.', "").lowercase()
        // FfAudio is also queried for common formats whenever artist, album or cover is still
        // empty.
        if (ext in EXOTIC_EXT || artist.isBlank() || album.isBlank() || cover.isEmpty()) {
            runCatching {
                val tm = FfAudio.tags(ctx, uri.toString())
                if (tm != null) {
                    // A non-blank FfAudio title replaces the one from the retriever.
                    if (tm.title.isNotBlank()) title = tm.title
                    // The artist falls back to the album artist.
                    if (artist.isBlank()) artist = tm.artist.ifBlank { tm.albumArtist }
                    if (album.isBlank()) album = tm.album
                    if (cover.isEmpty()) tm.cover?.let { if (it.isNotEmpty()) cover = saveCover(ctx, "ff_${uri.toString().hashCode()}", it) }
                }
            }
        }
        val t = Track(
            id = "local:$uri",
            name = title,
            artist = artist,
            album = album,
            cover = cover,
            source = SOURCE_LOCAL,
            localUri = uri.toString()
        )
        // These sources give no MIME type, so it stays empty.
        return LocalEntry(t, size, dur, "", name)
    }

    // ── Pochettes ─────────────────────────────────────────────────────────────────────────────
    /**
     * On lit d'abord la vraie pochette embarquée dans le tag audio (celle de l'album) via
     * MediaMetadataRetriever. Si le fichier n'en porte pas, on retombe sur loadThumbnail.
     * Retourne "" si rien n'est disponible.
     */
    private fun thumbnail(ctx: Context, uri: Uri, key: String): String {
        val dir = File(ctx.cacheDir, COVER_DIR).apply { mkdirs() }
        val f = File(dir, "$key.png")
        // A non-empty cached PNG thumbnail is reused without opening the file.
        if (f.exists() && f.length() > 0) return f.absolutePath
        return runCatching {
            // 1) Pochette embarquée (tag) — la vraie image de l'album.
            val r = MediaMetadataRetriever()
            val art = try {
                r.setDataSource(ctx, uri)
                r.embeddedPicture
            } finally { runCatching { r.release() } }
            if (art != null && art.isNotEmpty()) {
                // The embedded bytes are written unchanged, so the ".img" suffix does not assume a
                // format.
                val w = File(dir, "$key.img")
                w.writeBytes(art)
                return@runCatching w.absolutePath
            }
            // 2) Repli : vignette système MediaStore.
            val bmp = ctx.contentResolver.loadThumbnail(uri, Size(800, 800), null)
            // PNG is lossless, so the quality value 90 has no effect.
            FileOutputStream(f).use { bmp.compress(Bitmap.CompressFormat.PNG, 90, it) }
            f.absolutePath
        }.getOrDefault("")
    }

    /** Écrit une pochette embarquée (déjà en octets) en cache disque et rend son chemin. */
    private fun saveCover(ctx: Context, key: String, bytes: ByteArray): String {
        val dir = File(ctx.cacheDir, COVER_DIR).apply { mkdirs() }
        val f = File(dir, "$key.img")
        // An existing non-empty file is not rewritten, and write errors are ignored. The path is
        // returned only if the file exists, otherwise "".
        if (!f.exists() || f.length() == 0L) runCatching { f.writeBytes(bytes) }
        return if (f.exists()) f.absolutePath else ""
    }

    /**
     * Shared by thumbnail and saveCover under cacheDir. Removed files are written again on the
     * next scan.
     */
    const val COVER_DIR = "local_covers"
    const val SOURCE_LOCAL = "local"

    // Extensions audio reconnues par le scan.
    private val AUDIO_EXT = setOf(
        "flac", "mp3", "m4a", "wav", "ogg", "aac", "opus",
        "ape", "dsf", "dff", "aif", "aiff", "wma", "asf", "dts", "mka"
    )
    // Formats absents de Audio.Media, relus via MediaStore.Files et FfAudio.
    private val EXOTIC_EXT = setOf("dsf", "dff", "aif", "aiff", "wma", "asf", "dts", "mka", "ape")
}

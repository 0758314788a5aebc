/*
 * Keeps the user's playlists as one JSON document in the app's files directory. Every public call
 * reads the whole file fresh through read and, when it changes something, rewrites it whole
 * through write, so no state is held between calls. Tracks are matched by source and id together:
 * add uses this to skip duplicates, and removeTrack and playlistsContaining use it to find tracks.
 * addWithCovers first replaces http cover URLs with paths from CoverStore, then hands off to add.
 */
package com.pelnevel.player.store

import android.content.Context
import com.pelnevel.player.model.Track
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object PlaylistStore {

    /**
     * write also uses this name with a .tmp suffix for its temporary file.
     */
    private const val FILE = "playlists.json"

    private fun file(ctx: Context) = File(ctx.filesDir, FILE)

    // ─────────────────────────────────────────────
    // Playlist CRUD
    fun list(ctx: Context): List<Playlist> = read(ctx)

    fun create(ctx: Context, name: String): Playlist {
        // The id is a random UUID string, and a blank or whitespace-only name falls back to the
        // default label.
        val pl = Playlist(UUID.randomUUID().toString(), name.trim().ifBlank { "未命名歌单" })
        write(ctx, read(ctx) + pl)
        return pl
    }

    fun rename(ctx: Context, id: String, name: String): Boolean {
        val all = read(ctx).toMutableList()
        val idx = all.indexOfFirst { it.id == id }
        if (idx < 0) return false
        // A blank new name keeps the old one. The result is false both for an unknown id and for a
        // failed write.
        all[idx] = all[idx].copy(name = name.trim().ifBlank { all[idx].name })
        return write(ctx, all)
    }

    fun delete(ctx: Context, id: String) {
        write(ctx, read(ctx).filterNot { it.id == id })
    }

    /** tracks 已是 磁盘 cover 路径的净 Track（用 addWithCovers 传 cover 原始值）。 */
    fun add(ctx: Context, playlistId: String, tracks: List<Track>): Int {
        val all = read(ctx).toMutableList()
        // Returns 0 without writing for an unknown playlist or an empty input list.
        val idx = all.indexOfFirst { it.id == playlistId }; if (idx < 0 || tracks.isEmpty()) return 0
        val existing = all[idx].tracks.toMutableList()
        var added = 0
        for (t in tracks) {
            // existing grows as tracks are added, so repeats within the input are skipped too: the
            // same track passed twice adds 1.
            if (existing.any { it.source == t.source && it.id == t.id }) continue
            // The stored copy has its playlistId cleared.
            existing.add(t.copy(playlistId = "")); added++
        }
        // Nothing is written when every track was already present, and a failed write reports 0
        // even though tracks were counted.
        if (added > 0) { all[idx] = all[idx].copy(tracks = existing); if (!write(ctx, all)) return 0 }
        return added
    }

    /** 批量入库：http 封面自动落盘到磁盘 CoverStore（歌单长期保存）。 */
    suspend fun addWithCovers(ctx: Context, playlistId: String, tracks: List<Track>): Int {
        val kept = tracks.map { t ->
            if (t.cover.startsWith("http")) {
                val p = CoverStore.save(ctx, t.cover)
                if (p != null) t.copy(cover = p) else t
            } else t
        }
        return add(ctx, playlistId, kept)
    }

    fun removeTrack(ctx: Context, playlistId: String, track: Track) {
        val all = read(ctx).toMutableList()
        val idx = all.indexOfFirst { it.id == playlistId }; if (idx < 0) return
        // Every entry with the same source and id is removed, and the file is rewritten even when
        // nothing matched.
        val tracks = all[idx].tracks.filterNot { it.source == track.source && it.id == track.id }
        all[idx] = all[idx].copy(tracks = tracks)
        write(ctx, all)
    }

    // ─────────────────────────────────────────────
    // Helpers
    fun allTracks(ctx: Context): List<Track> = read(ctx).flatMap { it.tracks }
    /**
     * Converting to a set collapses tracks that share a matchKey across playlists.
     */
    fun matchKeys(ctx: Context): Set<String> = allTracks(ctx).map { it.matchKey }.toSet()

    /** 哪些歌单包含此歌（按 source 与 id 匹配），返回歌单名。 */
    fun playlistsContaining(ctx: Context, track: Track): List<String> =
        read(ctx).filter { pl -> pl.tracks.any { it.source == track.source && it.id == track.id } }.map { it.name }

    // ─────────────────────────────────────────────
    // File I/O
    private fun read(ctx: Context): List<Playlist> {
        // A missing file, unparseable JSON or a missing "playlists" array all give an empty list.
        val f = file(ctx); if (!f.exists()) return emptyList()
        return runCatching {
            val arr = JSONObject(f.readText()).optJSONArray("playlists") ?: return emptyList()
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                // Entries with a missing or blank id are dropped by the filter below, so the next
                // write leaves them out of the file.
                Playlist(
                    id = o.optString("id"),
                    name = o.optString("name", "未命名歌单"),
                    tracks = parseTracks(o.optJSONArray("tracks")),
                )
            }.filter { it.id.isNotBlank() }
        }.getOrDefault(emptyList())
    }

    /** false when the file could not be written; the previous playlists then stay. */
    private fun write(ctx: Context, list: List<Playlist>): Boolean {
        val arr = JSONArray()
        list.forEach { pl ->
            arr.put(JSONObject().apply {
                put("id", pl.id); put("name", pl.name)
                put("tracks", JSONArray().apply {
                    pl.tracks.forEach { t ->
                        put(JSONObject().apply {
                            put("id", t.id); put("name", t.name); put("artist", t.artist)
                            put("album", t.album); put("cover", t.cover); put("source", t.source)
                            put("sign", t.sign); put("time", t.time); put("quality", t.quality)
                            put("provider", t.provider)
                        })
                    }
                })
            })
        }
        val f = file(ctx)
        val tmp = File(ctx.filesDir, "$FILE.tmp")
        // Writes to a .tmp file first, so a write that fails midway leaves the previous
        // playlists.json untouched. The rename replaces it; only where it can't is the old file
        // deleted first.
        return runCatching { tmp.writeText(JSONObject().put("playlists", arr).toString()); tmp.renameTo(f) || (f.delete() && tmp.renameTo(f)) }.getOrDefault(false)
    }

    private fun parseTracks(arr: JSONArray?): List<Track> {
        arr ?: return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            // Missing fields become empty strings, or 0 for time, because optString and optLong
            // supply defaults.
            Track(o.optString("id"), o.optString("name"), o.optString("artist"), o.optString("album"),
                o.optString("cover"), o.optString("source", ""), o.optString("sign"),
                o.optLong("time"), o.optString("quality"), provider = o.optString("provider"))
        }
    }
}

/*
 * Fills in cover art, lyrics, artist, album, year and track number for tracks by querying the
 * netease and kugou HTTP endpoints; it offers no search results or stream URLs. Every request goes
 * through getJson, which turns any HTTP failure, blank body or exception into null, so each lookup
 * ends in null or an empty list instead of throwing. A netease lookup searches for up to five song
 * IDs, then makes detail or lyric requests for those IDs, filtered by a loose title match and a
 * lyric content check. The order in which the two sources are tried comes from the preferred list,
 * which setPreferred may replace at any time.
 */
package com.pelnevel.player.plugin

import android.content.Context
import android.util.Base64
import java.io.IOException
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * 内置元数据 + 歌词插件（仅补元数据：封面 / 歌词 / 艺人 / 专辑 / 年份 / 曲序；不提供搜索与直链）。
 *
 * 两家数据源：
 *  - **网易云**（music.163.com）：JSON 接口，负责封面、元数据与歌词。
 *  - **酷狗**：歌词兜底。歌词为 base64 LRC。
 */
class BuiltinMetadata : MusicPlugin {

    override val id = ID
    override val name = "内置元数据（网易云 / 酷狗 / MusicBrainz）"
    override val version = "1.0"
    override val description = "只补封面与歌词，不提供搜索或直链；音源插件返回的内容优先于它。"
    override val providesMetadata = true
    override val providesSearch = false

    /**
     * Built on first use and shared by every request; the 12 second call timeout caps the whole
     * call, redirects included, even when connect and read each stay within their own limits.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(6, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS)
            .callTimeout(12, TimeUnit.SECONDS)
            .followRedirects(true)
            .build()
    }

    @Volatile
    private var appCtx: Context? = null

    /** 偏好源排序前缀：仅按"哪家优先"决定顺序。 */
    @Volatile
    private var preferred: List<String> = emptyList()

    /** 设置偏好源（转小写并去掉空白项）。 */
    fun setPreferred(names: List<String>) {
        // Only the first entry is read by sources(); for example ["  ", "KuGou"] becomes
        // ["kugou"], which puts kugou first.
        preferred = names.map { it.lowercase() }.filter { it.isNotBlank() }
    }

    /** 在两家源中决定尝试顺序：偏好排前，其余照默认兜底。 */
    private fun sources(): List<String> {
        val first = preferred.firstOrNull()
        return when {
            first == null -> SOURCES
            // This is a substring test, so any first entry containing "kugou" swaps the order,
            // while any other value keeps the default order.
            first.contains("kugou") -> listOf("kugou", "netease")
            else -> SOURCES
        }
    }

    override fun attach(ctx: Context) {
        appCtx = ctx.applicationContext
    }

    // —— 音源能力：本插件不提供 ——

    override fun search(keyword: String, page: Int, size: Int, quality: String): List<PluginTrack> = emptyList()

    override fun resolve(track: PluginTrack, quality: String): PluginStream =
        throw IOException("内置元数据插件不提供直链")

    // —— 封面：网易云搜 → 取专辑图 ——

    override fun cover(track: PluginTrack): String? {
        if (track.name.isBlank()) return null
        // 已有 http 封面则直接返回，否则查网易云。
        track.cover.let { if (it.startsWith("http")) return it }
        return neteaseCover(track.name, track.artist)
    }

    // —— 歌词：跨家兜底 ——

    override fun lyrics(name: String, artist: String): String? {
        // Sources are tried in order and the first non-blank result wins; kugou gets duration 0,
        // so no duration parameter is sent.
        for (src in sources()) {
            val lrc = when (src) {
                "netease" -> neteaseLyrics(name, artist)
                "kugou" -> kugouLyrics(name, artist, 0)
                else -> null
            }
            if (!lrc.isNullOrBlank()) return lrc
        }
        return null
    }

    override fun searchLyrics(name: String, artist: String, durationMs: Long): List<PluginLyrics> {
        val out = mutableListOf<PluginLyrics>()
        // Unlike lyrics(), this gathers from both sources, up to four each, so at most eight
        // candidates, with the preferred source's results first; unknown names add nothing.
        for (src in sources()) when (src) {
            "netease" -> out += neteaseLyricCandidates(name, artist, limit = 4)
            "kugou" -> out += kugouLyricCandidates(name, artist, durationMs, limit = 4)
        }
        return out
    }

    // —— 一次性补齐：网易云歌曲详情一次返回封面 + 艺人 + 专辑 + 年份 + 曲序 ——

    override fun enrich(track: PluginTrack, quality: String): PluginMeta? {
        if (track.name.isBlank()) return null
        val hit = neteaseSong(track.name, track.artist) ?: return null
        // An empty year becomes 0, and an existing http cover is kept over the matched one;
        // lyrics() runs a second round of searches with the original name and artist, not the
        // matched title.
        return PluginMeta(
            title = hit.title,
            artist = hit.artist,
            album = hit.album,
            year = hit.year.toIntOrNull() ?: 0,
            coverUrl = track.cover.takeIf { it.startsWith("http") } ?: hit.cover,
            lyrics = lyrics(track.name, track.artist).orEmpty(),
            trackNo = hit.trackNo,
        )
    }

    // ===== 网易云实现 =====

    /**
     * 用网易云歌曲详情接口找首条同名匹配，返回元数据（含年份/曲序）。
     */
    private fun neteaseSong(name: String, artist: String): Hit? {
        val ids = neteaseSearchIds(name, artist) ?: return null
        // All candidate IDs go into one detail request as a bracketed list, e.g. IDs 11 and 22
        // give ids=[11,22].
        val detail = getJson("https://music.163.com/api/song/detail?ids=[${ids.joinToString(",")}]") ?: return null
        val songs = detail.optJSONArray("songs") ?: return null
        for (i in 0 until songs.length()) {
            val s = songs.optJSONObject(i) ?: continue
            // The first song in response order that passes sameSong is returned; later songs are
            // not examined.
            if (!sameSong(s.optString("name"), name)) continue
            val al = s.optJSONObject("album")
            // publishTime is read as epoch milliseconds and formatted as a four-digit year in the
            // device's default time zone; a missing or zero value gives an empty year.
            val year = al?.optLong("publishTime", 0L)?.takeIf { it > 0 }?.let {
                SimpleDateFormat("yyyy", Locale.US).format(Date(it))
            }.orEmpty()
            // Only the first listed artist is kept.
            val firstArtist = s.optJSONArray("artists")?.optJSONObject(0)?.optString("name").orEmpty()
            return Hit(
                id = s.optLong("id").toString(),
                title = s.optString("name"),
                artist = firstArtist,
                album = al?.optString("name").orEmpty(),
                cover = al?.optString("picUrl").orEmpty(),
                year = year,
                trackNo = s.optInt("no", 0),
            )
        }
        return null
    }

    /** 网易云搜索，只拿候选 ID；无结果时返回 null。 */
    private fun neteaseSearchIds(name: String, artist: String): List<Long>? {
        // limit=5 caps the candidate IDs that every later detail or lyric request works from.
        val q = if (artist.isBlank()) name else "$name $artist"
        val url = "https://music.163.com/api/search/get?s=" + URLEncoder.encode(q, "UTF-8") + "&type=1&limit=5&offset=0"
        val root = getJson(url) ?: return null
        val songs = root.optJSONObject("result")?.optJSONArray("songs") ?: return null
        // IDs that are missing or not positive are dropped, and an empty list becomes null so
        // callers can stop with ?:.
        return (0 until songs.length())
            .mapNotNull { songs.optJSONObject(it)?.optLong("id")?.takeIf { id -> id > 0 } }
            .takeIf { it.isNotEmpty() }
    }

    private fun neteaseCover(name: String, artist: String): String? = neteaseSong(name, artist)?.cover?.takeIf { it.startsWith("http") }

    private fun neteaseLyrics(name: String, artist: String): String? =
        neteaseLyricCandidates(name, artist, limit = 1).firstOrNull()?.text

    private fun neteaseLyricCandidates(name: String, artist: String, limit: Int): List<PluginLyrics> {
        val ids = neteaseSearchIds(name, artist) ?: return emptyList()
        val out = mutableListOf<PluginLyrics>()
        for (id in ids) {
            // The limit is checked before each request, so with limit 1 no requests are made after
            // the first usable lyric; failed requests and lyrics failing hasContent move on to the
            // next ID.
            if (out.size >= limit) break
            val lyr = getJson("https://music.163.com/api/song/lyric?id=$id&lv=-1&kv=-1&tv=-1") ?: continue
            val text = lyr.optJSONObject("lrc")?.optString("lyric").orEmpty()
            if (hasContent(text)) out += PluginLyrics(name, artist, "网易云", text)
        }
        return out
    }

    // ===== 酷狗实现 =====

    /** 酷狗搜歌词，返回全部有效的 [KugouCandidate]。 */
    private fun kugouSearch(name: String, artist: String, durationMs: Long): List<KugouCandidate> {
        val keyword = if (artist.isBlank()) name else "$name - $artist"
        // Milliseconds become whole seconds by integer division, e.g. 215900 sends duration=215;
        // zero or negative leaves the parameter out.
        val dur = if (durationMs > 0) "&duration=" + (durationMs / 1000) else ""
        val url = "https://lyrics.kugou.com/search?ver=1&man=yes&client=pc&keyword=" +
            URLEncoder.encode(keyword, "UTF-8") + dur
        val root = getJson(url, referer = "https://www.kugou.com/") ?: return emptyList()
        val arr = root.optJSONArray("candidates") ?: return emptyList()
        val out = mutableListOf<KugouCandidate>()
        for (i in 0 until arr.length()) {
            val c = arr.optJSONObject(i) ?: continue
            val id = c.optString("id")
            val acc = c.optString("accesskey")
            // Candidates missing either value are skipped because the download request needs both.
            if (id.isBlank() || acc.isBlank()) continue
            out += KugouCandidate(id, acc, name)
        }
        return out
    }

    private fun kugouLyrics(name: String, artist: String, durationMs: Long): String? =
        kugouLyricCandidates(name, artist, durationMs, limit = 1).firstOrNull()?.text

    private fun kugouLyricCandidates(name: String, artist: String, durationMs: Long, limit: Int): List<PluginLyrics> {
        val candidates = kugouSearch(name, artist, durationMs)
        val out = mutableListOf<PluginLyrics>()
        for (c in candidates) {
            if (out.size >= limit) break
            // As with netease, the limit stops further downloads once enough candidates are
            // collected, and each failed download moves on to the next candidate.
            val dl = getJson(
                "https://lyrics.kugou.com/download?ver=1&client=pc&id=${c.id}&accesskey=${c.accessKey}&fmt=lrc&charset=utf8",
                referer = "https://www.kugou.com/",
            ) ?: continue
            val enc = dl.optString("content")
            if (enc.isBlank()) continue
            // base64 → utf-8 文本。
            val text = runCatching {
                String(Base64.decode(enc, Base64.DEFAULT), Charsets.UTF_8)
            }.getOrNull()?.takeIf { hasContent(it) } ?: continue
            out += PluginLyrics(name, artist, "酷狗", text)
        }
        return out
    }

    // ===== 通用 JSON 请求 =====

    private fun getJson(url: String, referer: String = "https://music.163.com/"): JSONObject? {
        val req = Request.Builder()
            .url(url)
            .header("User-Agent", UA)
            .header("Referer", referer)
            .header("Accept", "application/json, text/plain, */*")
            .build()
        // Catching Throwable makes timeouts, I/O errors and JSON parse errors all return null to
        // the caller.
        return try {
            client.newCall(req).execute().use { r ->
                if (!r.isSuccessful) return null
                val text = r.body?.string().orEmpty()
                // A body that is not a JSON object throws here and is caught below.
                if (text.isBlank()) null else JSONObject(text)
            }
        } catch (_: Throwable) {
            null
        }
    }

    // ===== 辅助：同曲判定 + 歌词判空 =====

    private fun sameSongNorm(s: String): String =
        s.lowercase()
            .replace(Regex("[（(\\[].*?[)）\\]]"), "")
            .replace(Regex("[\\s\\-_·.,，。'\"!?！？]"), "")

    /**
     * Both titles are lowercased, stripped of bracketed parts and of spaces and punctuation, so
     * "Hello (Live)" and "hello" both become "hello" and match. A title that empties out, such as
     * one made only of a bracketed part, matches anything, and containment either way also
     * matches, so "love" matches "lovesong".
     */
    private fun sameSong(a: String, b: String): Boolean {
        val x = sameSongNorm(a)
        val y = sameSongNorm(b)
        if (x.isBlank() || y.isBlank()) return true
        if (x == y || x.contains(y) || y.contains(x)) return true
        return false
    }

    /**
     * Every [...] tag, such as [00:12.00] or [ti:x], is removed first; at least four characters
     * must remain, so a file holding only timestamps is rejected.
     */
    private fun hasContent(lrc: String): Boolean =
        lrc.isNotBlank() && lrc.replace(Regex("\\[[^\\]]*]"), "").trim().length >= 4

    /** 一条匹配命中，含补齐所需的元数据字段。 */
    private data class Hit(
        val id: String,
        val title: String,
        val artist: String,
        val album: String,
        val cover: String,
        val year: String,
        val trackNo: Int,
    )

    /** 酷狗搜歌词候选（id + accesskey）。 */
    private data class KugouCandidate(
        val id: String,
        val accessKey: String,
        val title: String,
    )

    companion object {
        const val ID = "builtin.metadata"
        private const val UA = "PelneVelPlayer/0.1 (https://player.example)"
        /**
         * Default order, used when no preference names kugou first.
         */
        private val SOURCES = listOf("netease", "kugou")

        @Volatile
        private var instance: BuiltinMetadata? = null

        /**
         * Double-checked locking on the volatile field gives callers of get() a single shared
         * instance, even when first called from several threads at once.
         */
        fun get(): BuiltinMetadata = instance ?: synchronized(this) {
            instance ?: BuiltinMetadata().also { instance = it }
        }
    }
}

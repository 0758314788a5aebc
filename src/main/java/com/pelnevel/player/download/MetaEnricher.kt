/*
 * Assembles the Downloader.Meta used when a track is downloaded. build merges the stream's own
 * fields with optional plugin data from Providers.enrich, and non-blank stream values always win.
 * It picks lyrics in the order manual override, online lyrics, plugin lyrics, fixed placeholder,
 * and formats a one-line sizeInfo summary. Each external lookup is wrapped in runCatching, so a
 * failing provider, override store or lyrics fetch only drops that source. placeholder makes a
 * minimal Meta from a Track and a quality with no lookups.
 */
package com.pelnevel.player.download

import android.content.Context
import com.pelnevel.player.lyrics.LyricsOverride
import com.pelnevel.player.lyrics.LyricsRepo
import com.pelnevel.player.model.Quality
import com.pelnevel.player.model.StreamInfo
import com.pelnevel.player.model.Track
import com.pelnevel.player.plugin.PluginMeta
import com.pelnevel.player.plugin.Providers

/**
 * 下载时的轻量元数据补全：曲目/专辑/年份/歌词 + 详细文件信息(sizeInfo)。
 */
object MetaEnricher {

    /**
     * 兜底歌词占位：所有歌词源都没有可用歌词时使用。
     */
    const val PLACEHOLDER_LYRICS = "[00:05.00]纯音乐,请欣赏"

    /** LRC 时间戳特征：[分:秒 */
    private val LRC_TIME = Regex("""\[\d{1,3}:\d{1,2}""")

    /**
     * A weaker test used only for fetched lyrics: it strips every bracket tag and needs at least 6
     * remaining characters, one of them a letter or digit; "[00:01.00]Hi" fails, while
     * "[ti:x]Hello there" passes without any timestamp.
     */
    private fun isVisibleText(text: String): Boolean {
        val stripped = text.replace(Regex("""\[[^\]]*]"""), "").trim()
        if (stripped.length < 6) return false
        // 至少有一些非标点（实际可见字符）
        return stripped.any { it.isLetterOrDigit() }
    }

    /**
     * 判断一段字符串是否「真有可用歌词」：
     *  · 非空白
     *  · 至少带一个时间戳（LRC 主流特征；只带 [offset] / [ar:] 等 meta tag 的不算）
     *  · strip 掉所有 [...] 标签后剩下至少 4 个字符
     */
    private fun isValidLyrics(text: String): Boolean {
        if (text.isBlank()) return false
        if (!LRC_TIME.containsMatchIn(text)) return false
        // Drops blank lines and lines that start with a bracket but carry no timestamp, such as
        // "[ar:...]", then joins what is left.
        val cleaned = text.lines()
            .filter { line -> line.isNotBlank() && !(line.trim().startsWith("[") && !LRC_TIME.containsMatchIn(line)) }
            .joinToString("")
        // Example: "[ti:Song]\n[00:01.00]Hi" keeps only "[00:01.00]Hi", strips to "Hi" and fails
        // at 2 characters; "[00:01.00]hello" leaves 5 and passes.
        val stripped = cleaned.replace(Regex("""\[[^\]]*]"""), "").trim()
        return stripped.length >= 4
    }

    /**
     * 组装下载用元数据：插件补全 + 歌词 + 文件信息。
     */
    suspend fun build(ctx: Context, stream: StreamInfo, quality: Quality, trackId: String): Downloader.Meta {
        // Declared as var so the lambda can assign it; it stays null when enrich throws.
        var meta: PluginMeta? = null
        runCatching {
            meta = Providers.enrich(
                ctx,
                Track(
                    id = trackId, name = stream.name, artist = stream.artist, album = stream.album,
                    cover = stream.cover, quality = quality.name
                ),
                quality
            )
        }

        // 歌词来源：手选覆盖 → 在线歌词 → 插件元数据 → 占位。
        val override = runCatching { LyricsOverride.get(ctx, stream.name.ifBlank { "未知" }, stream.artist) }
            .getOrNull()
        // A blank name is looked up as "未知", and a null result and an exception both become "".
        val fetched = runCatching { LyricsRepo.text(stream.name.ifBlank { "未知" }, stream.artist) }.getOrNull()
            ?: ""
        // 关键判定：能拿到的只是 header（[ti:..]）或纯标题时，body 依然是空的，不算有歌词。
        val lyrics = override?.takeIf { it.isNotBlank() }
            ?: fetched.takeIf { isValidLyrics(it) || isVisibleText(it) }
            ?: meta?.lyrics?.takeIf { isValidLyrics(it) }
            ?: PLACEHOLDER_LYRICS

        // Example: quality "HQ", size "8MB", id "42" and empty format give "音质=HQ; 大小=8MB; id=42";
        // empty size and format parts are left out.
        val info = buildString {
            append("音质=").append(stream.quality.ifBlank { quality.short })
            if (stream.size.isNotBlank()) append("; 大小=").append(stream.size)
            append("; id=").append(trackId)
            if (stream.format.isNotBlank()) append("; 格式=").append(stream.format)
        }

        // Computed once and reused below as albumArtist.
        val artist = stream.artist.ifBlank { meta?.artist }.orEmpty()

        // Plugin values only fill blanks, and the numeric plugin fields default to 0, which makes
        // DownloadStore skip the MediaStore track and year columns.
        return Downloader.Meta(
            sourceId = trackId,
            title   = stream.name.ifBlank { meta?.title }.orEmpty(),
            artist  = artist,
            album   = stream.album.ifBlank { meta?.album }.orEmpty(),
            cover   = stream.cover.ifBlank { meta?.coverUrl }.orEmpty(),
            quality = stream.quality.ifBlank { quality.short },
            format  = stream.format,
            size    = stream.size,
            albumArtist = artist,
            year    = meta?.year ?: 0,
            trackNo = meta?.trackNo ?: 0,
            discNo  = meta?.discNo ?: 0,
            alias   = meta?.alias.orEmpty(),
            sizeInfo = info,
            lyrics  = lyrics
        )
    }

    /** 极简版：仅用曲目基本信息和音质构造 */
    fun placeholder(track: Track, quality: Quality): Downloader.Meta =
        Downloader.Meta(
            sourceId = track.id,
            title = track.name,
            artist = track.artist,
            album = track.album,
            cover = track.cover,
            quality = quality.short,
            format = "", size = ""
        )
}

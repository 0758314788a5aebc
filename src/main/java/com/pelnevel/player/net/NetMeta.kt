/*
 * Reads up to the first 2 MB of a remote audio file through the NetStore client, passes those
 * bytes to FfAudio.probeMem, and builds a Meta from the result: tags, a spec string, duration and
 * an optional cover file. probe stores each uri's outcome for the life of the process, with
 * failures kept as the NONE marker. A per-uri lock keeps doProbe from running twice at once for
 * the same uri. specOf and enrich both go through probe, and enrich only acts on tracks whose
 * localUri starts with the NetServer scheme prefix.
 */
package com.pelnevel.player.net

import android.content.Context
import android.net.Uri
import com.pelnevel.player.audio.FfAudio
import com.pelnevel.player.log.AppLog
import com.pelnevel.player.model.Track
import java.io.File
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * 网络歌曲头部元数据：读远程文件头(最多 [HEAD_CAP] 字节，文件更小则整文件)解析标签/封面（[FfAudio.probeMem]）。
 * probe 要读网络，须在后台线程调用；结果按 uri 永久缓存(封面落磁盘)。
 */
object NetMeta {
    private const val TAG = "NetMeta"
    data class Meta(val title: String, val artist: String, val album: String,
                    val spec: String, val durationMs: Long, val cover: File?)

    private const val HEAD_CAP = 2L * 1024 * 1024   // 只取头 2MB
    private val cache = ConcurrentHashMap<String, Any>()   // uri → Meta | NONE
    private val NONE = Any()
    private val keyLocks = ConcurrentHashMap<String, Any>()   // 按 uri 的锁：防并发重复 probe

    fun probe(ctx: Context, uri: Uri): Meta? {
        val key = uri.toString()
        // Fast path without taking the lock; a NONE hit returns null at once, so a uri that failed
        // before is not tried again.
        cache[key]?.let { return if (it === NONE) null else it as Meta }
        // 同一 uri 串行化：并发调用取同一把锁 → 只有一路真做，其余等完进去即命中缓存。
        synchronized(keyLocks.getOrPut(key) { Any() }) {
            // Checked again inside the lock, so a thread that waited here returns the result
            // stored by the thread that ran before it instead of probing again.
            cache[key]?.let { return if (it === NONE) null else it as Meta }
            // Any exception from doProbe, whether from the network, opening or parsing, becomes
            // null and is then cached as NONE.
            val m = runCatching { doProbe(ctx, uri) }.getOrNull()
            cache[key] = m ?: NONE
            return m
        }
    }

    /** 返回 [probe] 结果的 spec，无结果时为空串（未命中缓存时会触发 probe）。 */
    fun specOf(ctx: Context, uri: Uri): String = probe(ctx, uri)?.spec ?: ""

    /** 把网络 [track] 的名称/艺人/专辑/封面用 [probe] 结果补上（元数据为空白的项保留原值；
     *  probe 无结果时原样返回）。本地 uri 原样返回。 */
    fun enrich(ctx: Context, track: Track): Track {
        if (!track.localUri.startsWith("dacnet-")) return track
        val m = probe(ctx, Uri.parse(track.localUri)) ?: return track
        return track.copy(
            name = m.title.ifBlank { track.name },
            artist = m.artist.ifBlank { track.artist },
            album = m.album.ifBlank { track.album },
            cover = m.cover?.let { "file://${it.absolutePath}" } ?: track.cover)
    }

    private fun doProbe(ctx: Context, uri: Uri): Meta? {
        val c = NetStore.client() ?: return null
        val path = (uri.path ?: "").trim(*charArrayOf())
        val src = c.open(path)
        try {
            val total = src.size
            if (total <= 0) return null
            // The length is capped at HEAD_CAP, so it fits an Int: a 30 MB file gives 2097152, and
            // a 500 KB file gives its whole size.
            val want = minOf(total, HEAD_CAP).toInt()   // 只要文件头(见上)
            if (want < 64) return null
            val buf = ByteArray(want)
            var off = 0
            // readAt may return fewer bytes than asked, so reads continue until the buffer is full
            // or a read returns zero or less; off is the count actually received.
            while (off < want) {
                val n = src.readAt(off.toLong(), buf, off, want - off)
                if (n <= 0) break
                off += n
            }
            if (off < 64) return null
            // A short read is trimmed with copyOf, so probeMem never sees the unfilled tail of the
            // buffer.
            val head = FfAudio.probeMem(if (off == want) buf else buf.copyOf(off)) ?: return null
            // 有时长时按 8×size/duration 反算整文件码率，否则用头里的 kbps。
            val kbps = if (head.durationMs > 0 && total > 0) (total * 8 / head.durationMs).toInt() else head.kbps
            // Cover bytes that fail the JPEG or PNG check are dropped, leaving Meta.cover null.
            val cover = head.cover?.takeIf { looksLikeImage(it) }
            val coverFile = cover?.let { saveCover(ctx, path, it, if (looksLikePng(it)) "image/png" else "image/jpeg") }
            AppLog.i(TAG, "probe ${path.substringAfterLast('/')} rate=${head.rateHz} bits=${head.bits}" + "${head.channels}" + "${head.kbps}" + " cover=${head.cover?.size ?: 0}")
            return Meta(head.title, head.artist, head.album, specText(uri, head, kbps), head.durationMs, coverFile)
        } finally {
            runCatching { src.close() }   // 关闭失败忽略
        }
    }

    /**
     * Parts are appended in a fixed order: extension label, bit depth, sample rate, channels, then
     * kbps, each only when known or positive.
     */
    private fun specText(uri: Uri, h: FfAudio.Head, kbps: Int): String {
        val parts = mutableListOf<String>()
        fmtLabel(uri.path ?: "")?.let { parts.add(it) }
        if (h.bits > 0) parts.add("${h.bits}bit")
        if (h.rateHz > 0) parts.add(rateLabel(h.rateHz))
        if (h.channels > 0) parts.add("${h.channels}")
        if (kbps > 0) parts.add("${kbps}")
        return parts.joinToString("")
    }

    /** 整千 Hz 直接取 kHz 整数（48000Hz → "48"），否则按 kHz 小数格式化。 */
    private fun rateLabel(hz: Int): String =
        if (hz % 1000 == 0) "${hz / 1000}" else String.format(Locale.US, "", hz / 1000.0)

    private fun fmtLabel(path: String): String? = when (path.substringAfterLast('.', "").lowercase()) {
        "aac" -> ""; "aif" -> "AIFF"; "ape" -> ""; "dff" -> ""; "dsf" -> ""; "dts" -> ""
        "m4a" -> ""; "mka" -> ""; "mp3" -> ""; "mp4" -> ""; "oga", "ogg", "opus" -> "OGG"
        "wav" -> "WAV"; "wma" -> ""; "aiff" -> "AIFF"; "flac" -> "FLAC"; else -> null
    }

    /**
     * JPEG needs FFD8 at the start and FFD9 at the end; PNG needs the letters P, N, G at offsets 1
     * to 3; arrays under 16 bytes are rejected.
     */
    private fun looksLikeImage(b: ByteArray): Boolean =
        b.size >= 16 && ((b[0] == 0xFF.toByte() && b[1] == 0xD8.toByte() && b[b.size - 2] == 0xFF.toByte() && b[b.size - 1] == 0xD9.toByte()) || (b[1] == 'P'.code.toByte() && b[2] == 'N'.code.toByte() && b[3] == 'G'.code.toByte()))

    private fun looksLikePng(b: ByteArray): Boolean =
        b.size > 8 && b[1] == 'P'.code.toByte() && b[2] == 'N'.code.toByte() && b[3] == 'G'.code.toByte()

    /**
     * Any IO failure gives null, so the track simply has no cover.
     */
    private fun saveCover(ctx: Context, path: String, data: ByteArray, mime: String): File? = runCatching {
        val dir = File(ctx.cacheDir, "netcover").apply { mkdirs() }
        val ext = if (mime.contains("png")) "png" else "jpg"
        // 按 path+size 定名：已存且大小一致则复用，否则重写。
        val f = File(dir, "${Integer.toHexString((path + data.size).hashCode())}.$ext")
        // A same-named file whose length differs from the new bytes is overwritten.
        if (!f.isFile || f.length() != data.size.toLong()) f.writeBytes(data)
        f
    }.getOrNull()
}

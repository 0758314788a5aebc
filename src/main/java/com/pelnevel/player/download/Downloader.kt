package com.pelnevel.player.download

import android.content.Context
import android.net.Uri
import com.pelnevel.player.prefs.AppPrefs
import com.pelnevel.player.tag.FlacTagger
import com.pelnevel.player.tag.Id3Tagger
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * 单曲下载：OkHttp 取到临时文件（按百分比回报进度）→ 写入标签、歌词与封面 → 交给 [DownloadStore] 落盘。
 * 先用一个 1 字节的 Range 请求探测大小；服务器支持分段时分 [PARTS] 段并行下载。
 * 设置里“多线程下载不预探测”（AppPrefs.multiThreadNoProbe）打开时不探测，整段直接下载。
 */
object Downloader {

    /** 写进文件标签与媒体库的元数据；MetaEnricher.placeholder 只给前八项。 */
    data class Meta(
        val sourceId: String,
        val title: String,
        val artist: String,
        val album: String,
        val cover: String,
        val quality: String,
        val format: String,
        val size: String,
        val albumArtist: String = "",
        val year: Int = 0,
        val trackNo: Int = 0,
        val discNo: Int = 0,
        val alias: String = "",
        val sizeInfo: String = "",
        val lyrics: String = "",
    )

    private const val PARTS = 4
    private const val MIN_SPLIT = 1L shl 20

    private val client by lazy {
        OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).build()
    }

    suspend fun download(ctx: Context, url: String, meta: Meta, onProgress: (Int) -> Unit): Uri = withContext(Dispatchers.IO) {
        val tmp = File.createTempFile("dl_", ".part", ctx.cacheDir)
        try {
            val total = if (AppPrefs.multiThreadNoProbe(ctx)) -1L else probe(url)
            if (total >= MIN_SPLIT) fetchParts(url, tmp, total, onProgress) else fetch(url, tmp, onProgress)
            onProgress(100)
            val ext = extOf(tmp, meta.format, url)
            writeTags(tmp, ext, meta)
            DownloadStore.save(ctx, tmp, ext, meta)
        } finally {
            tmp.delete()
        }
    }

    private fun get(url: String, range: String? = null): Response {
        val req = Request.Builder().url(url).apply { range?.let { header("Range", it) } }.build()
        val r = client.newCall(req).execute()
        if (!r.isSuccessful) { r.close(); throw IOException("HTTP ${r.code}") }
        return r
    }

    /** 总长度；服务器不支持分段时 -1。 */
    private fun probe(url: String): Long = runCatching {
        get(url, "bytes=0-0").use { r ->
            if (r.code != 206) -1L else r.header("Content-Range")?.substringAfter('/')?.toLongOrNull() ?: -1L
        }
    }.getOrDefault(-1L)

    private fun fetch(url: String, dest: File, onProgress: (Int) -> Unit) = get(url).use { r ->
        val body = r.body ?: throw IOException("响应没有内容")
        val total = body.contentLength()
        var done = 0L
        val buf = ByteArray(64 * 1024)
        body.byteStream().use { input ->
            dest.outputStream().use { out ->
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    out.write(buf, 0, n)
                    done += n
                    if (total > 0) onProgress((done * 100 / total).toInt().coerceAtMost(99))
                }
            }
        }
    }

    private suspend fun fetchParts(url: String, dest: File, total: Long, onProgress: (Int) -> Unit) = coroutineScope {
        RandomAccessFile(dest, "rw").use { it.setLength(total) }
        val done = AtomicLong()
        val step = (total + PARTS - 1) / PARTS
        (0 until PARTS).map { k ->
            async(Dispatchers.IO) {
                val from = k * step
                val to = minOf(total, from + step) - 1
                get(url, "bytes=$from-$to").use { r ->
                    if (r.code != 206) throw IOException("服务器不支持分段下载")
                    RandomAccessFile(dest, "rw").use { out ->
                        out.seek(from)
                        val buf = ByteArray(64 * 1024)
                        r.body!!.byteStream().use { input ->
                            while (true) {
                                val n = input.read(buf)
                                if (n < 0) break
                                out.write(buf, 0, n)
                                onProgress((done.addAndGet(n.toLong()) * 100 / total).toInt().coerceAtMost(99))
                            }
                        }
                    }
                }
            }
        }.awaitAll()
    }

    /** 以文件头为准，认不出时用声明的格式，再不行看地址后缀。 */
    private fun extOf(f: File, format: String, url: String): String {
        val head = ByteArray(4).also { b -> f.inputStream().use { it.read(b) } }
        val magic = String(head, Charsets.ISO_8859_1)
        return when {
            magic == "fLaC" -> "flac"
            magic.startsWith("ID3") || (head[0] == 0xFF.toByte() && (head[1].toInt() and 0xE0) == 0xE0) -> "mp3"
            magic == "RIFF" -> "wav"
            format.isNotBlank() -> format.lowercase()
            else -> Uri.parse(url).lastPathSegment?.substringAfterLast('.', "")?.lowercase()?.ifBlank { null } ?: "mp3"
        }
    }

    /** MP3 写 ID3，FLAC 写 Vorbis 注释；其余格式原样保存。 */
    private fun writeTags(f: File, ext: String, meta: Meta) {
        if (ext != "mp3" && ext != "flac") return
        val tags = mapOf(
            "TITLE" to meta.title, "ARTIST" to meta.artist, "ALBUM" to meta.album,
            "ALBUMARTIST" to meta.albumArtist, "SUBTITLE" to meta.alias,
            "DATE" to if (meta.year > 0) meta.year.toString() else "",
            "TRACKNUMBER" to if (meta.trackNo > 0) meta.trackNo.toString() else "",
            "DISCNUMBER" to if (meta.discNo > 0) meta.discNo.toString() else "",
            "COMMENT" to meta.sizeInfo, "LYRICS" to meta.lyrics,
        ).filterValues { it.isNotBlank() }
        val cover = coverBytes(meta.cover)
        val mime = if (cover != null && cover.size > 3 && cover[1] == 'P'.code.toByte()) "image/png" else "image/jpeg"
        if (ext == "mp3") Id3Tagger.write(f, tags, cover, mime) else FlacTagger.write(f, tags, cover, mime)
    }

    /** 封面：http 地址下载，本地路径直接读；取不到就不写封面。 */
    private fun coverBytes(cover: String): ByteArray? = runCatching {
        when {
            cover.startsWith("http") -> get(cover).use { it.body!!.bytes() }
            cover.startsWith("file:") -> File(Uri.parse(cover).path!!).readBytes()
            cover.isNotBlank() -> File(cover).readBytes()
            else -> null
        }
    }.getOrNull()
}

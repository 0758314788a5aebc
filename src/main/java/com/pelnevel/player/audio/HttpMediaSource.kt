/*
 * Serves random-access reads of a remote file to Android media code over HTTP, keeping one open
 * response stream and reading forward from it. readAt reuses that stream while reads continue
 * exactly where the last one stopped; otherwise it calls openAt to start a new request at the
 * wanted offset. getSize learns the total length once and caches it so that readAt can report end
 * of data. The pos, response and stream fields are shared by these paths.
 */
package com.pelnevel.player.audio

import android.media.MediaDataSource
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * 给 Android [MediaExtractor] 用的 HTTP [MediaDataSource]。用 OkHttp + HTTP Range 随机读，
 * 按需从指定位置取数据，不必先下载整个文件。
 *
 * 用法:val ext = MediaExtractor().apply { setDataSource(HttpMediaSource(url, hdrs)) }
 */
class HttpMediaSource(
    private val url: String,
    private val headers: Map<String, String> = emptyMap(),
) : MediaDataSource() {

    /**
     * A connection attempt may wait 15 s and each read 30 s, and OkHttp retries failed connections
     * itself.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    /**
     * -1 means the length is unknown, and in that case readAt skips its end-of-data check.
     */
    private var total: Long = -1
    /**
     * This is the absolute byte offset the open stream will return next.
     */
    private var pos: Long = 0
    private var response: Response? = null
    private var stream: InputStream? = null

    private fun request(rangeStart: Long): Request {
        val b = Request.Builder().url(url)
        headers.forEach { (k, v) -> b.header(k, v) }
        // Offset 0 sends no Range header, so the server returns the whole body, normally with
        // status 200.
        if (rangeStart > 0) b.header("Range", "bytes=$rangeStart-")
        return b.build()
    }

    @Throws(IOException::class)
    private fun openAt(start: Long) {
        // The previous response is closed before the new call, so at most one body stays open.
        closeStream()
        val resp = client.newCall(request(start)).execute()
        if (!resp.isSuccessful) {
            val code = resp.code
            resp.close()
            throw IOException("HTTP $code")
        }
        val body = resp.body ?: run { resp.close(); throw IOException("响应没有内容") }
        response = resp
        stream = body.byteStream()
        // A 200 answer to a nonzero start means the body begins at byte 0, so the stream is
        // skipped forward. For start 4096, pos becomes 4096 once skip has covered it, or less if
        // skip stops returning bytes. A 206 answer sets pos = start directly.
        pos = if (start > 0 && resp.code == 200) {
            // 服务器忽略 Range 返回 200，跳过到 start
            var skipped = 0L
            while (skipped < start) {
                val n = stream!!.skip(start - skipped)
                if (n <= 0) break
                skipped += n
            }
            skipped
        } else start
    }

    private fun closeStream() {
        runCatching { stream?.close() }; stream = null
        runCatching { response?.close() }; response = null
    }

    override fun getSize(): Long {
        if (total >= 0) return total
        // 1) HEAD
        total = runCatching {
            client.newCall(request(0).newBuilder().head().build()).execute().use { r ->
                if (r.isSuccessful) r.header("Content-Length")?.toLongOrNull() ?: -1 else -1
            }
        }.getOrDefault(-1L)
        // A length of 0 also falls through to the one-byte range probe.
        if (total > 0) return total
        // 2) Range 0-0，从 Content-Range 取总长
        total = runCatching {
            client.newCall(
                request(0).newBuilder().header("Range", "bytes=0-0").build()
            ).execute().use { r ->
                val cr = r.header("Content-Range") ?: ""      // bytes 0-0/12345678
                // For "bytes 0-0/12345678" this yields "12345678". With no slash it is empty and
                // Content-Length is used instead.
                val whole = cr.substringAfter('/', "")
                if (whole.isBlank() || whole == "*") r.header("Content-Length")?.toLongOrNull() ?: -1
                else whole.toLongOrNull() ?: -1
            }
        }.getOrDefault(-1L)
        return total
    }

    @Synchronized
    @Throws(IOException::class)
    override fun readAt(position: Long, buffer: ByteArray?, offset: Int, size: Int): Int {
        if (buffer == null) return -1
        if (total >= 0 && position >= total) return -1
        // The first read or any jump to another offset opens a new request, while sequential reads
        // stay on the same stream.
        if (stream == null || position != pos) openAt(position)
        val n = stream?.read(buffer, offset, size) ?: -1
        // A read of 0 bytes is also reported as end of data.
        if (n <= 0) return -1
        pos += n
        return n
    }

    @Synchronized
    override fun close() { closeStream() }
}

/*
 * Wraps a native audio library behind a singleton: available() loads the shared libraries once,
 * and every other entry point calls it first and returns null when loading fails. open() turns a
 * URL into either a file path or a content descriptor, opens a native handle and unpacks its
 * format into a Track. read, seek, skipTo, lastError and close then act on that handle until
 * close() is called, and each turns a thrown error into a fixed fallback value. tags() and
 * probeMem() are one-shot calls that copy loosely typed native arrays into Tags and Head, with
 * missing entries becoming empty strings or 0.
 */
package com.pelnevel.player.audio

import android.content.Context
import android.net.Uri
import android.os.ParcelFileDescriptor
import com.pelnevel.player.log.AppLog
import java.io.File

/**
 * FFmpeg 软件解码路径（libffaudio.so）：打开曲目读 PCM、读取标签、内存头探测。
 */
object FfAudio {

    private const val TAG = "FfAudio"
    /**
     * Set only after all five loads succeed; while it stays false, each call to available() tries
     * the loads again.
     */
    private var loaded = false

    /** FFmpeg 解码库是否可用（加载失败→记日志并返回 false）*/
    fun available(): Boolean {
        if (!loaded) {
            try {
                System.loadLibrary("dacvut")
                System.loadLibrary("dacswresmp")
                System.loadLibrary("dacavc2")
                System.loadLibrary("dacafmts")
                // The wrapper library is loaded last, after the four others.
                System.loadLibrary("ffaudio")
                loaded = true
            } catch (e: Throwable) {
                AppLog.w(TAG, "FFmpeg 不可用: ${e.message}")
                return false
            }
        }
        return loaded
    }

    /** 打开后的曲目句柄（native 指针 + 源/输出规格）。 */
    class Track(
        val handle: Long,
        val srcRate: Int,
        val srcChannels: Int,
        val srcBits: Int,
        val outRate: Int,
        val outChannels: Int,
        val outBytes: Int,
        val durationMs: Long,
        val sourceFloat: Boolean,
    )

    /** 打开曲目：content URI 交 fd 给 native，file URI 或无 scheme 交路径，其它 scheme 不支持。 */
    fun open(ctx: Context, url: String, wantRate: Int, wantBps: Int): Track? {
        if (!available()) return null
        val uri = Uri.parse(url)
        /**
         * Held outside the try so that finally can close the descriptor on every early return or
         * exception.
         */
        var pfd: ParcelFileDescriptor? = null
        try {
            var fd = -1
            var path: String? = url
            if (uri.scheme == "content") {
                pfd = ctx.contentResolver.openFileDescriptor(uri, "r")
                fd = pfd?.fd ?: -1
                if (fd < 0) return null
                // A null path tells the native side to read from fd instead.
                path = null
            } else if (uri.scheme == "file") {
                path = uri.path
            } else if (uri.scheme != null) {
                return null
            }
            // Only non-content sources are checked here, and a missing or directory path fails
            // before any native call.
            if (path != null && !File(path).isFile) return null
            val h = nativeOpen(path, fd, wantRate, wantBps)
            pfd?.close()
            // Clearing the field right after the close keeps finally from closing the descriptor a
            // second time.
            pfd = null
            if (h == 0L) {
                AppLog.w(TAG, "open 失败: $url")
                return null
            }
            val info = nativeInfo(h)
            // Fixed slot layout: 0 to 2 are source rate, channels and bits, 3 to 5 are output
            // rate, channels and bytes, 6 is duration in ms and 7 is the float flag. A shorter
            // array leaves the missing slots at 0, so a 6-entry array gives durationMs 0 and
            // sourceFloat false.
            val srcRate = info.getOrElse(0) { 0 }
            val srcCh = info.getOrElse(1) { 0 }
            val srcBits = info.getOrElse(2) { 0 }
            val outRate = info.getOrElse(3) { 0 }
            val outCh = info.getOrElse(4) { 0 }
            val outBytes = info.getOrElse(5) { 0 }
            val durMs = info.getOrElse(6) { 0 }.toLong()
            val floatSrc = info.getOrElse(7) { 0 } == 1
            return Track(h, srcRate, srcCh, srcBits, outRate, outCh, outBytes, durMs, floatSrc)
        } catch (e: Exception) {
            AppLog.w(TAG, "open 异常: ${e.message}")
            return null
        } finally {
            runCatching { pfd?.close() }
        }
    }

    /** 解码核侧最后一条错误信息；失败时返回空串。 */
    fun lastError(t: Track?): String = runCatching { if (t == null) "" else nativeLastError(t.handle) }.getOrDefault("")

    /** 读取 PCM 写入 [buf]，返回 native 结果；异常时 -1。[cap] 缺省为 buf.size。 */
    fun read(t: Track, buf: ByteArray, cap: Int = buf.size): Int = runCatching { nativeRead(t.handle, buf, cap) }.getOrDefault(-1)

    /** 跳到毫秒位。native 返回 0 为 true，异常时 false。 */
    fun seek(t: Track, ms: Long): Boolean = runCatching { nativeSeek(t.handle, ms) == 0 }.getOrDefault(false)

    /** 顺流跳到 [ms]，返回 native 结果；异常时 -1。 */
    fun skipTo(t: Track, ms: Long): Int = runCatching { nativeSkipTo(t.handle, ms) }.getOrDefault(-1)

    /** 关闭曲目句柄；t 为 null 时忽略。 */
    fun close(t: Track?) { if (t != null) runCatching { nativeClose(t.handle) } }

    /**
     * 内存头探测：[data] 不足 16 字节或 FFmpeg 不可用时返回 null。
     */
    fun probeMem(data: ByteArray): Head? {
        if (!available() || data.size < 16) return null
        // Slot 0 holds the title, artist and album strings, slot 1 the cover bytes, slot 2 the
        // cover MIME type and slot 3 an int array of rate, bits, channels, codec id, duration in
        // ms and kbps.
        val o = runCatching { nativeProbeMem(data) }.getOrNull() ?: return null
        @Suppress("UNCHECKED_CAST")
        val ss = o.getOrNull(0) as? Array<String> ?: emptyArray()
        fun at(i: Int) = ss.getOrNull(i) ?: ""
        val nums = o.getOrNull(3) as? IntArray ?: IntArray(0)
        return Head(
            at(0), at(1), at(2),
            o.getOrNull(1) as? ByteArray, o.getOrNull(2) as? String ?: "", nums.getOrNull(0) ?: 0,
            nums.getOrNull(1) ?: 0, nums.getOrNull(2) ?: 0, nums.getOrNull(3) ?: 0, (nums.getOrNull(4) ?: 0).toLong(), nums.getOrNull(5) ?: 0,
        )
    }

    /** probeMem 返回的头部信息。 */
    class Head(
        val title: String, val artist: String, val album: String,
        val cover: ByteArray?, val coverMime: String,
        val rateHz: Int, val bits: Int, val channels: Int, val codecId: Int, val durationMs: Long, val kbps: Int,
    )

    /** 读取到的标签与封面。 */
    class Tags(
        val title: String, val artist: String, val album: String,
        val albumArtist: String, val date: String, val track: String,
        val disc: String, val genre: String, val comment: String, val encoder: String,
        val cover: ByteArray?,
        val coverMime: String,
    ) {
        /**
         * Only title, artist, album and cover are checked, so a result that has just a genre or
         * date still counts as empty.
         */
        fun isEmpty() = title.isEmpty() && artist.isEmpty() && album.isEmpty() && cover == null
    }

    /** 读取标签：URI 处理同 [open]。 */
    fun tags(ctx: Context, url: String): Tags? {
        if (!available()) return null
        val uri = Uri.parse(url)
        var pfd: ParcelFileDescriptor? = null
        try {
            var fd = -1
            var path: String? = url
            if (uri.scheme == "content") {
                pfd = ctx.contentResolver.openFileDescriptor(uri, "r")
                fd = pfd?.fd ?: -1
                if (fd < 0) return null
                path = null
            } else if (uri.scheme == "file") {
                path = uri.path
            } else if (uri.scheme != null) {
                return null
            }
            if (path != null && !File(path).isFile) return null
            val r = nativeTags(path, fd)
            // On a null result the descriptor is still closed by finally.
            if (r == null) return null
            pfd?.close()
            pfd = null
            @Suppress("UNCHECKED_CAST")
            val s = r.getOrNull(0) as? Array<String> ?: emptyArray()
            fun at(i: Int) = s.getOrNull(i) ?: ""
            val cover = r.getOrNull(1) as? ByteArray
            if (cover != null) AppLog.i(TAG, "tags: ${at(0)} / ${at(1)} cover=${cover.size}B")
            // String slots 0 to 9 map in order to title, artist, album, album artist, date, track,
            // disc, genre, comment and encoder, and slot 2 of the result gives the cover MIME
            // type.
            return Tags(at(0), at(1), at(2), at(3), at(4), at(5), at(6), at(7), at(8), at(9),
                cover, r.getOrNull(2) as? String ?: "")
        } catch (e: Exception) {
            AppLog.w(TAG, "tags 异常: ${e.message}")
            return null
        } finally {
            runCatching { pfd?.close() }
        }
    }

    // --- native（libffaudio.so）---------------------------------------
    private external fun nativeOpen(path: String?, fd: Int, wantRate: Int, wantBps: Int): Long
    /**
     * Read only by open(), which expects an IntArray in the eight-slot layout described there.
     */
    private external fun nativeInfo(handle: Long): IntArray
    private external fun nativeLastError(handle: Long): String
    private external fun nativeRead(handle: Long, buf: ByteArray, cap: Int): Int
    private external fun nativeSeek(handle: Long, ms: Long): Int
    private external fun nativeSkipTo(handle: Long, ms: Long): Int
    /**
     * The handle must not be used after this call, and every handle returned by open() needs one
     * call to close().
     */
    private external fun nativeClose(handle: Long)
    private external fun nativeProbeMem(data: ByteArray): Array<Any?>
    private external fun nativeTags(path: String?, fd: Int): Array<Any?>?
}

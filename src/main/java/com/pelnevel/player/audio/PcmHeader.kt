/*
 * Reads the start of a local file, content URI or HTTP(S) resource and extracts sample rate,
 * channel count, bit depth and bytes per sample from a WAV fmt chunk, an AIFF COMM chunk or a FLAC
 * STREAMINFO block. The public calls get a buffered stream from open, then hand it to parse, which
 * dispatches on the first four bytes. Each format parser walks its chunks with readFully and
 * skipFully and decodes fields with the byte-order helpers. Failures and exceptions end as null,
 * or as a descriptive string in headHex, and the object keeps no state between calls.
 */
package com.pelnevel.player.audio

import android.content.Context
import android.net.Uri
import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.io.SequenceInputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * 从音频文件头读取采样率 / 通道数 / 位深 / 每样本字节数。
 *
 * 支持 WAV (RIFF fmt) / AIFF (COMM) / FLAC (STREAMINFO) 元数据; 其它格式返回 null。
 */
object PcmHeader {

    /**
     * Rate is in Hz and bits is the declared depth. Bytes is the storage width per sample, which
     * for WAV comes from blockAlign and can exceed bits / 8.
     */
    data class Info(val rate: Int, val channels: Int, val bits: Int, val bytes: Int)

    /** 读 url 头部解析出的整数位深字节数 (没读到文件头返 0)。 */
    fun bytesPerSample(ctx: Context, url: String): Int = info(ctx, url)?.bytes ?: 0

    fun info(ctx: Context, url: String): Info? {
        // The stream is closed by use, and any exception, including parse errors, becomes null.
        return try { (open(ctx, url) ?: return null).use { parse(it) } } catch (e: Exception) { null }
    }

    /** 前 n 字节十六进制串; 打不开 / 空 / 失败时返回说明文字。 */
    fun headHex(ctx: Context, url: String, n: Int = 64): String {
        return try {
            (open(ctx, url) ?: return "(打不开)").use { ins ->
                val b = ByteArray(n); var g = 0
                // The loop is needed because read may return fewer bytes than requested.
                while (g < n) { val r = ins.read(b, g, n - g); if (r <= 0) break; g += r }
                // Each byte read gives two lowercase hex digits, so the result has at most 2n
                // characters.
                if (g <= 0) "(空)" else (0 until g).joinToString("") { "%02x".format(b[it]) }
            }
        } catch (e: Exception) { "(失败 ${e.javaClass.simpleName})" }
    }

    // ---- I/O ----
    private fun open(ctx: Context, url: String): InputStream? {
        val uri = Uri.parse(url)
        val raw = when {
            // The prefix check is case-sensitive, so an uppercase scheme falls through to the
            // other branches.
            url.startsWith("http://") || url.startsWith("https://") -> remote(url)
            // A missing scheme means a bare path, and file URIs go through the content resolver.
            uri.scheme == "content" || uri.scheme == "file" || uri.scheme == null ->
                if (uri.scheme == null) File(url).takeIf { it.isFile }?.inputStream()
                else ctx.contentResolver.openInputStream(uri)
            else -> File(url).takeIf { it.isFile }?.inputStream()
        } ?: return null
        return BufferedInputStream(raw, 65536)
    }

    /**
     * The response is read eagerly into memory, and the connection is closed before the stream is
     * returned.
     */
    private fun remote(url: String): InputStream? = try {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 6000; conn.readTimeout = 8000
        // Even if the server ignores Range, the loop below stops after 65536 bytes.
        conn.setRequestProperty("Range", "bytes=0-65535")
        conn.setRequestProperty("User-Agent", "PelneVelPlayer/0.1")
        conn.connect()
        val buf = ByteArray(65536); var got = 0
        val s = conn.inputStream
        try { while (got < buf.size) { val r = s.read(buf, got, buf.size - got); if (r <= 0) break; got += r } }
        finally { runCatching { s.close() }; runCatching { conn.disconnect() } }
        // A header that lies beyond the bytes received fails later as end of stream.
        ByteArrayInputStream(buf, 0, got)
    } catch (e: Exception) { null }

    // ---- 解析 ----
    private fun parse(input: InputStream): Info? {
        val magic = ByteArray(12)
        // RIFF and FORM both start with id, size and a 4-byte form type, so chunk parsing begins
        // right after these 12 bytes. FLAC's magic is 4 bytes: its blocks start at magic[4].
        if (!readFully(input, magic, 12)) return null
        return when (String(magic, 0, 4, Charsets.US_ASCII)) {
            "RIFF" -> parseWav(input)
            "FORM" -> parseAiff(input)
            "fLaC" -> parseFlac(SequenceInputStream(ByteArrayInputStream(magic, 4, 8), input))
            else -> null
        }
    }

    private fun parseWav(input: InputStream): Info? {
        val hdr = ByteArray(8)
        while (readFully(input, hdr, 8)) {
            val id = String(hdr, 0, 4, Charsets.US_ASCII)
            // The size is a signed Int, so sizes of 2^31 or more come out negative and are
            // rejected below.
            val size = le32(hdr, 4)
            if (id == "fmt ") {
                val f = ByteArray(16)
                if (!readFully(input, f, 16)) return null
                val audioFormat = le16(f, 0)
                val channels = le16(f, 2)
                val rate = le32(f, 4)
                val blockAlign = le16(f, 12)
                val bits = le16(f, 14)
                // Only format tags 1 (PCM) and 0xFFFE (extensible) are accepted.
                if (audioFormat != 1 && audioFormat != 0xFFFE) return null
                // Stereo with blockAlign 6 gives 3. Stereo 24-bit in 32-bit containers has
                // blockAlign 8, giving 4 while bits stays 24.
                val bps = (if (channels > 0 && blockAlign > 0) blockAlign / channels else bytesOf(bits)).coerceIn(1, 4)
                return Info(rate, channels, if (bits > 0) bits else bps * 8, bps)
            } else {
                // Odd sizes are padded, so a size of 7 skips 8 bytes.
                val adv = size + (size and 1) // RIFF chunk 偶数对齐
                if (size < 0 || !skipFully(input, adv)) return null
            }
        }
        return null
    }

    private fun parseAiff(input: InputStream): Info? {
        val hdr = ByteArray(8)
        while (readFully(input, hdr, 8)) {
            val id = String(hdr, 0, 4, Charsets.US_ASCII)
            val size = be32(hdr, 4)
            if (id == "COMM") {
                val c = ByteArray(18)
                if (!readFully(input, c, 18)) return null
                val channels = be16(c, 0)
                val bits = be16(c, 6)
                // The COMM body holds channels at 0, the frame count at 2, bits at 6 and the
                // 10-byte rate at 8.
                val rate = extended80(c, 8).toInt()
                return Info(rate, channels, bits, bytesOf(bits))
            } else {
                val adv = size + (size and 1)
                if (size < 0 || !skipFully(input, adv)) return null
            }
        }
        return null
    }

    /** FLAC: `fLaC` 后是 metadata 块 (4B 头 + body); 首块须为 STREAMINFO (type 0)。
     *  body +10 起: rate = 20bit; ch = (+12 b1-3) + 1; bps = ((+12 b0)<<4 | (+13 b4-7)) + 1。 */
    private fun parseFlac(input: InputStream): Info? {
        val hdr = ByteArray(4)
        if (!readFully(input, hdr, 4)) return null
        // The low 7 bits are the block type, and the top bit marks the last block.
        val type = hdr[0].toInt() and 0x7f
        // This is a 24-bit big-endian body length.
        val len = ((hdr[1].toInt() and 0xff) shl 16) or ((hdr[2].toInt() and 0xff) shl 8) or (hdr[3].toInt() and 0xff)
        if (type != 0) return null // 首块应是 STREAMINFO
        if (len < 18) return null
        val si = ByteArray(len)
        if (!readFully(input, si, len)) return null
        // For 44100 Hz: 0x0A << 12 = 40960, plus 0xC4 << 4 = 3136, plus the high nibble 4, totals
        // 44100.
        val sr = ((si[10].toInt() and 0xff) shl 12) or ((si[11].toInt() and 0xff) shl 4) or
            ((si[12].toInt() and 0xf0) ushr 4)
        // Three bits store channels minus one, so 001 gives 2.
        val ch = ((si[12].toInt() and 0xe) ushr 1) + 1
        // Five bits store depth minus one, so 01111 gives 16.
        val bps = (((si[13].toInt() and 0xf0) ushr 4) or ((si[12].toInt() and 1) shl 4)) + 1
        return Info(sr, ch, bps, bytesOf(bps))
    }

    private fun readFully(input: InputStream, buf: ByteArray, len: Int): Boolean {
        var g = 0
        while (g < len) { val r = input.read(buf, g, len - g); if (r <= 0) return false; g += r }
        return true
    }

    private fun skipFully(input: InputStream, n: Int): Boolean {
        var left = n.toLong()
        while (left > 0) {
            val s = input.skip(left)
            // Skip may return 0 before the end, so one read tells real end of stream apart from a
            // stalled skip.
            if (s <= 0) { if (input.read() < 0) return false; left -= 1 } else left -= s
        }
        return true
    }

    private fun le16(b: ByteArray, o: Int) = (b[o].toInt() and 0xff) or ((b[o + 1].toInt() and 0xff) shl 8)
    private fun be16(b: ByteArray, o: Int) = ((b[o].toInt() and 0xff) shl 8) or (b[o + 1].toInt() and 0xff)
    private fun le32(b: ByteArray, o: Int) = (b[o].toInt() and 0xff) or ((b[o + 1].toInt() and 0xff) shl 8) or
        ((b[o + 2].toInt() and 0xff) shl 16) or ((b[o + 3].toInt() and 0xff) shl 24)
    private fun be32(b: ByteArray, o: Int) = ((b[o].toInt() and 0xff) shl 24) or ((b[o + 1].toInt() and 0xff) shl 16) or
        ((b[o + 2].toInt() and 0xff) shl 8) or (b[o + 3].toInt() and 0xff)

    /** IEEE 754 80-bit extended (AIFF sample rate) -> Double. */
    private fun extended80(b: ByteArray, o: Int): Double {
        val exp = ((b[o].toInt() and 0x7f) shl 8) or (b[o + 1].toInt() and 0xff)
        var mant = 0L
        // For 44100 Hz, exp is 16398 and the mantissa is 0xAC44 followed by six zero bytes, so the
        // result is 0xAC44 · 2^48 · 2^-48 = 44100.
        for (i in 0 until 8) mant = (mant shl 8) or (b[o + 2 + i].toLong() and 0xff)
        if (exp == 0 && mant == 0L) return 0.0
        // 16446 is the extended-format exponent bias 16383 plus 63, the number of fraction bits in
        // the 64-bit mantissa.
        // The mantissa is unsigned: its top bit is the explicit integer bit, set in any normal rate.
        return mant.toULong().toDouble() * Math.pow(2.0, exp - 16446.0)
    }

    /**
     * This rounds bits up to whole bytes: 12 gives 2, 20 gives 3, anything above 24 gives 4, and
     * zero or negative gives 0.
     */
    private fun bytesOf(bits: Int) = when { bits <= 0 -> 0; bits <= 8 -> 1; bits <= 16 -> 2; bits <= 24 -> 3; else -> 4 }
}

/*
 * Collects bit depth, sample rate and average bitrate for a local audio uri, trying MediaExtractor
 * on the first track and falling back to FfAudio when that path gives null. Each reader returns
 * null on any thrown error or when all three values are 0, so read is null only if both fail.
 * format turns an Info into a display string.
 */
package com.pelnevel.player.audio

import android.content.Context
import android.media.AudioFormat
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import java.io.File
import java.util.Locale

/**
 * 本地文件的详细格式信息:位深 / 采样率 / 比特率。
 *  - bits:PCM 位深(16/24/32),压缩编码读不出,返回 0
 *  - rateHz:采样率(Hz)
 *  - bitrateKbps:平均码率(kb/s) —— MediaFormat 有 BITRATE 就用,否则 文件大小×8/时长 估算
 */
object LocalAudioInfo {

    /**
     * A field of 0 means unknown, and format leaves that field out.
     */
    data class Info(val bits: Int, val rateHz: Int, val bitrateKbps: Int)

    fun read(ctx: Context, uri: Uri): Info? = extractorRead(ctx, uri) ?: ffRead(ctx, uri)

    // MediaExtractor 路径:读第一条轨道的 MediaFormat。
    private fun extractorRead(ctx: Context, uri: Uri): Info? = try {
        val mex = MediaExtractor()
        try {
            mex.setDataSource(ctx, uri, null)
            if (mex.trackCount <= 0) null else {
                // Only track 0 is inspected, even when the container holds more tracks.
                val fmt = mex.getTrackFormat(0)
                val rate = fmt.intOr(MediaFormat.KEY_SAMPLE_RATE, 0)
                val bits = bitsOf(fmt)
                val kbps = bitrateKbps(ctx, uri, fmt)
                // Partial results are kept: an AAC track at 44100 Hz with bitrate 128000 gives
                // Info(0, 44100, 128).
                if (bits <= 0 && rate <= 0 && kbps <= 0) null else Info(bits, rate, kbps)
            }
        } finally { runCatching { mex.release() } }
    } catch (_: Throwable) { null }

    // FFmpeg 兜底:MediaExtractor 读不出时使用。位深/采样率取自源流,
    // 按 文件大小×8/时长 估算平均码率。FFmpeg 不可用 / 打开失败返回 null。
    private fun ffRead(ctx: Context, uri: Uri): Info? = try {
        if (!FfAudio.available()) null else {
            // If opening fails, the whole function returns null, and the track is always closed in
            // finally.
            val track = FfAudio.open(ctx, uri.toString(), 0, 0) ?: return null
            try {
                val bits = track.srcBits
                val rate = track.srcRate
                val kbps = runCatching {
                    val size = sizeOf(ctx, uri)
                    val dur = track.durationMs
                    // Bytes times 8 divided by milliseconds is kb/s: 30,000,000 bytes over 240,000
                    // ms gives 1000.
                    if (size != null && size > 0 && dur > 0) (size * 8 / dur).toInt() else 0
                }.getOrDefault(0)
                if (bits <= 0 && rate <= 0 && kbps <= 0) null else Info(bits, rate, kbps)
            } finally { FfAudio.close(track) }
        }
    } catch (_: Throwable) { null }

    /** 整段说明串:「24bit · 96kHz · 4608kb/s」,缺项跳过,全空返回空串 */
    fun format(info: Info?): String {
        if (info == null) return ""
        val parts = mutableListOf<String>()
        if (info.bits > 0) parts += "${info.bits}bit"
        if (info.rateHz > 0) parts += rateLabel(info.rateHz)
        if (info.bitrateKbps > 0) parts += "${info.bitrateKbps}kb/s"
        // Info(24, 96000, 4608) gives "24bit · 96kHz · 4608kb/s".
        return parts.joinToString(" · ")
    }

    private fun bitsOf(f: MediaFormat): Int {
        // The "bits-per-sample" key wins when it is positive; otherwise the PCM encoding is mapped
        // to a depth.
        if (f.containsKey("bits-per-sample")) {
            val v = f.intOr("bits-per-sample", 0)
            if (v > 0) return v
        }
        return when (f.intOr(MediaFormat.KEY_PCM_ENCODING, 0)) {
            AudioFormat.ENCODING_PCM_16BIT -> 16
            AudioFormat.ENCODING_PCM_24BIT_PACKED -> 24
            AudioFormat.ENCODING_PCM_32BIT -> 32
            else -> 0   // 压缩编码(AAC/MP3/Opus…)或未知
        }
    }

    private fun bitrateKbps(ctx: Context, uri: Uri, fmt: MediaFormat): Int {
        val br = fmt.intOr(MediaFormat.KEY_BIT_RATE, 0)
        if (br > 0) return br / 1000
        // 没有 BITRATE → 文件大小×8 / 时长 估平均码率
        val size = sizeOf(ctx, uri) ?: return 0
        val durUs = fmt.longOr(MediaFormat.KEY_DURATION, 0L)
        // Duration is in microseconds: 5,000,000 bytes over 40,000,000 µs gives 1,000,000 bit/s,
        // which is 1000 kb/s.
        return if (size <= 0 || durUs <= 0) 0 else (size * 8_000_000L / durUs / 1000).toInt()
    }

    /**
     * Only file and content uris are sized; a zero-length file, another scheme or any exception
     * gives null.
     */
    private fun sizeOf(ctx: Context, uri: Uri): Long? = runCatching {
        when (uri.scheme) {
            "file" -> File(uri.path!!).length().takeIf { it > 0 }
            "content" -> ctx.contentResolver.openAssetFileDescriptor(uri, "r")?.use { it.length }
            else -> null
        }
    }.getOrNull()

    /**
     * 44100 gives "44.1kHz" and 48000 gives "48kHz"; Locale.US keeps the decimal point a dot.
     */
    private fun rateLabel(hz: Int): String =
        if (hz % 1000 == 0) "${hz / 1000}kHz" else String.format(Locale.US, "%.1fkHz", hz / 1000.0)

    /**
     * A missing key or a getter that throws yields the default.
     */
    private fun MediaFormat.intOr(k: String, def: Int) =
        runCatching { if (containsKey(k)) getInteger(k) else def }.getOrDefault(def)
    private fun MediaFormat.longOr(k: String, def: Long) =
        runCatching { if (containsKey(k)) getLong(k) else def }.getOrDefault(def)
}

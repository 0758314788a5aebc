package com.pelnevel.player.lyrics

import android.content.Context
import android.net.Uri
import com.pelnevel.player.net.NetStore
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * 文件标签里内嵌的歌词（本地 content / file 与 dacnet- 网络文件）：FLAC 读 LYRICS / UNSYNCEDLYRICS，
 * MP3 读 ID3 的 USLT 或 TXXX:LYRICS / UNSYNCEDLYRICS，即 TagUpdater 写入的那几个键。
 */
object LocalLyrics {
    /** 标签都在文件头，最多读这么多。 */
    private const val HEAD_MAX = 4 shl 20

    fun read(ctx: Context, uri: Uri): String? {
        val head = if (uri.scheme?.startsWith("dacnet-") == true) {
            NetStore.client()?.open(uri.path ?: "")?.use { r ->
                val buf = ByteArray(minOf(r.size, HEAD_MAX.toLong()).toInt())
                var n = 0
                while (n < buf.size) { val k = r.readAt(n.toLong(), buf, n, buf.size - n); if (k <= 0) break; n += k }
                buf.copyOf(n)
            }
        } else ctx.contentResolver.openInputStream(uri)?.use { it.readUpTo(HEAD_MAX) }
        head ?: return null
        val magic = String(head, 0, minOf(4, head.size), Charsets.ISO_8859_1)
        return when {
            magic == "fLaC" -> flac(head)
            magic.startsWith("ID3") -> id3(head)
            else -> null
        }?.takeIf { it.isNotBlank() }
    }

    private fun InputStream.readUpTo(max: Int): ByteArray {
        val buf = ByteArray(max)
        var n = 0
        while (n < max) { val k = read(buf, n, max - n); if (k < 0) break; n += k }
        return buf.copyOf(n)
    }

    /** FLAC 元数据块里的 VORBIS_COMMENT（类型 4）。 */
    private fun flac(b: ByteArray): String? {
        var i = 4
        while (i + 4 <= b.size) {
            val hdr = b[i].toInt() and 0xFF
            val len = ((b[i + 1].toInt() and 0xFF) shl 16) or ((b[i + 2].toInt() and 0xFF) shl 8) or (b[i + 3].toInt() and 0xFF)
            if ((hdr and 0x7F) == 4 && i + 4 + len <= b.size) {
                val bb = ByteBuffer.wrap(b, i + 4, len).order(ByteOrder.LITTLE_ENDIAN)
                val vendor = bb.int
                bb.position(bb.position() + vendor)
                val comments = (0 until bb.int).associate {
                    val s = String(ByteArray(bb.int).also { a -> bb.get(a) }, Charsets.UTF_8)
                    s.substringBefore('=').uppercase() to s.substringAfter('=')
                }
                return comments["LYRICS"] ?: comments["UNSYNCEDLYRICS"]
            }
            if (hdr and 0x80 != 0) return null
            i += 4 + len
        }
        return null
    }

    /** ID3v2.3 / 2.4：USLT 优先，其次 TXXX:LYRICS / UNSYNCEDLYRICS。 */
    private fun id3(b: ByteArray): String? {
        fun syncSafe(at: Int) = (0..3).fold(0) { acc, k -> (acc shl 7) or (b[at + k].toInt() and 0x7F) }
        val v4 = b[3].toInt() == 4
        val end = minOf(10 + syncSafe(6), b.size)
        var i = 10
        var txxx: String? = null
        while (i + 10 <= end && b[i].toInt() != 0) {
            val id = String(b, i, 4, Charsets.ISO_8859_1)
            val size = if (v4) syncSafe(i + 4) else ByteBuffer.wrap(b, i + 4, 4).int
            if (size <= 0 || i + 10 + size > end) break
            val f = b.copyOfRange(i + 10, i + 10 + size)
            when (id) {
                "USLT" -> return afterDescription(f, 4)
                "TXXX" -> {
                    val (desc, value) = text(f[0].toInt(), f.copyOfRange(1, f.size)).split('\u0000', limit = 2) + ""
                    if (desc.uppercase() == "LYRICS" || desc.uppercase() == "UNSYNCEDLYRICS") txxx = txxx ?: value.trim('\uFEFF', '\u0000')
                }
            }
            i += 10 + size
        }
        return txxx
    }

    /** USLT：编码 1 字节 + 语言 3 字节 + 描述（以 0 结尾）+ 正文。 */
    private fun afterDescription(f: ByteArray, start: Int): String =
        text(f[0].toInt(), f.copyOfRange(start, f.size)).substringAfter('\u0000').trimStart('\uFEFF').trimEnd('\u0000')

    private fun text(enc: Int, s: ByteArray): String = when (enc) {
        0 -> String(s, Charsets.ISO_8859_1)
        1 -> String(s, Charsets.UTF_16)
        2 -> String(s, Charsets.UTF_16BE)
        else -> String(s, Charsets.UTF_8)
    }
}

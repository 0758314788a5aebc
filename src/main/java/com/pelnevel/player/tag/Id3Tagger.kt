/*
 * Replaces any ID3v2 tag at the start of an MP3 with a newly built ID3v2.3 tag. Every frame is
 * first assembled in memory from the tag map and the optional cover, in a fixed order. The new
 * file is then streamed out as a 10-byte header with a sync-safe size, then the frames, then the
 * original bytes from just past any existing ID3v2 tag. As in the FLAC path, the output goes to a
 * ".tagtmp" sibling that is renamed over the original.
 */
package com.pelnevel.player.tag

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * 原生写 MP3 的 ID3v2.3 标签（写到临时文件并替换原文件）：
 *  文本帧(UTF-16)：TIT2 标题 / TPE1 艺术家 / TALB 专辑 / TPE2 专辑艺术家 / TIT3 副标题 / TYER 年份 /
 *        TRCK 序号 / TPOS 碟号
 *  非文本：USLT(歌词) / TXXX(歌词备用) / COMM(描述/备注) / APIC(封面)
 * 文本帧 & COMM 用 UTF-16 编码；封面和音频原样拷贝。
 */
object Id3Tagger {

    /**
     * Reads the upper-case keys TITLE, ARTIST, ALBUM, ALBUMARTIST, SUBTITLE, DATE, TRACKNUMBER,
     * DISCNUMBER, LYRICS and COMMENT; any missing or blank value yields no frame.
     */
    fun write(file: File, tags: Map<String, String>, cover: ByteArray?, coverMime: String) {
        // 1) 拼装所有帧
        val frames = ByteArrayOutputStream()
        writeTextFrame(frames, "TIT2", tags["TITLE"].orEmpty())
        writeTextFrame(frames, "TPE1", tags["ARTIST"].orEmpty())
        writeTextFrame(frames, "TALB", tags["ALBUM"].orEmpty())
        writeTextFrame(frames, "TPE2", tags["ALBUMARTIST"].orEmpty())
        writeTextFrame(frames, "TIT3", tags["SUBTITLE"].orEmpty())
        writeTextFrame(frames, "TYER", tags["DATE"].orEmpty())
        writeTextFrame(frames, "TRCK", tags["TRACKNUMBER"].orEmpty())
        writeTextFrame(frames, "TPOS", tags["DISCNUMBER"].orEmpty())
        // 歌词：同时写 USLT(标准)、TXXX:LYRICS 与 TXXX:UNSYNCEDLYRICS(备用兼容)。
        val lyricsVal = tags["LYRICS"].orEmpty()
        if (lyricsVal.isNotBlank()) {
            // USLT: encoding(UTF-16 BOM) + lang + 空描述 + 00 00 + BOM + 文本
            val uslt = ByteArrayOutputStream().apply {
                // Encoding 1, language "eng", then an empty description written as a BOM followed
                // by the 00 00 terminator; the text carries its own BOM.
                write(1); write("eng".toByteArray(Charsets.US_ASCII)); write(0xFF); write(0xFE); write(0); write(0)
                // The lyric text has no terminator, because the frame size marks where it ends.
                write(0xFF); write(0xFE); write(lyricsVal.toByteArray(Charsets.UTF_16LE))
            }.toByteArray()
            writeFrame(frames, "USLT", uslt)
            userTextFrame(frames, "LYRICS", lyricsVal)
            userTextFrame(frames, "UNSYNCEDLYRICS", lyricsVal)
        }
        val comment = tags["COMMENT"].orEmpty()
        if (comment.isNotBlank()) {
            // Uses the same byte layout as USLT: encoding, language, empty BOM-prefixed
            // description, then BOM-prefixed text.
            val data = ByteArrayOutputStream().apply {
                write(1); write("eng".toByteArray(Charsets.US_ASCII)); write(0xFF); write(0xFE); write(0); write(0)
                write(0xFF); write(0xFE); write(comment.toByteArray(Charsets.UTF_16LE))
            }.toByteArray()
            writeFrame(frames, "COMM", data)
        }
        if (cover != null && cover.isNotEmpty()) {
            // The MIME string is null-terminated ISO-8859-1, and the cover bytes follow the empty
            // description with no terminator.
            val apic = ByteArrayOutputStream().apply {
                write(0)                                   // encoding: ISO-8859-1
                write(coverMime.toByteArray(Charsets.US_ASCII)); write(0)
                write(3)                                   // picture type: front cover
                write(0)                                   // description (空,以 00 结尾)
                write(cover)
            }.toByteArray()
            writeFrame(frames, "APIC", apic)
        }
        // The total byte length of all frames becomes the tag size written in the header.
        val body = frames.toByteArray()

        // 2) 流式写新文件：新标签头 + 原音频（跳过旧 ID3v2）
        val tmp = File(file.parentFile, file.name + ".tagtmp")
        RandomAccessFile(file, "r").use { raf ->
            val skip = existingTagSize(raf)
            FileOutputStream(tmp).use { out ->
                out.write("ID3".toByteArray(Charsets.US_ASCII))
                // A flag byte of 0 means no extended header and no footer, so the frames follow
                // the 10-byte header directly.
                out.write(3); out.write(0); out.write(0)   // 版本 2.3 / 标志 0
                // The header size excludes those 10 bytes and is stored as 7 bits per byte; for
                // example, 257 becomes 00 00 02 01.
                out.write(syncSafe(body.size))
                out.write(body)
                raf.seek(skip)
                val buf = ByteArray(1 shl 18)
                while (true) { val n = raf.read(buf); if (n <= 0) break; out.write(buf, 0, n) }
            }
        }
        // The rename retry mirrors FlacTagger, except that the final failure is raised through
        // error() as an IllegalStateException.
        if (!tmp.renameTo(file)) { file.delete(); if (!tmp.renameTo(file)) error("写入标签失败") }
    }

    /**
     * Blank text produces no frame. For example, "Hi" gives 1 + 2 + 4 + 2 = 9 data bytes, and 19
     * bytes with the frame header.
     */
    private fun writeTextFrame(out: ByteArrayOutputStream, id: String, text: String) {
        if (text.isBlank()) return
        val data = ByteArrayOutputStream().apply {
            write(1)                                  // text encoding: UTF-16 with BOM
            write(0xFF); write(0xFE)                 // BOM (FF FE)
            write(text.toByteArray(Charsets.UTF_16LE))
            write(0); write(0)                       // 两字节 00 结尾 (UTF-16)
        }.toByteArray()
        writeFrame(out, id, data)
    }

    // TXXX 自定义帧: 01(UTF-16) + BOM + 描述 + 00 00 + BOM + 值(UTF-16)
    private fun userTextFrame(out: ByteArrayOutputStream, desc: String, value: String) {
        // The description is terminated by 00 00, while the value is left unterminated and bounded
        // by the frame size.
        if (value.isBlank()) return
        val data = ByteArrayOutputStream().apply {
            write(1); write(0xFF); write(0xFE)
            write(desc.toByteArray(Charsets.UTF_16LE)); write(0); write(0)
            write(0xFF); write(0xFE)
            write(value.toByteArray(Charsets.UTF_16LE))
        }.toByteArray()
        writeFrame(out, "TXXX", data)
    }

    /**
     * Each frame header is 10 bytes: a 4-byte ASCII ID, a plain big-endian size (not sync-safe, as
     * v2.3 frame sizes use), and two zero flag bytes.
     */
    private fun writeFrame(out: ByteArrayOutputStream, id: String, data: ByteArray) {
        out.write(id.toByteArray(Charsets.US_ASCII))
        out.write(ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN).putInt(data.size).array()) // size(plain)
        out.write(0); out.write(0)                    // flags
        out.write(data)
    }

    /** 28 位同步安全整数（每字节只用低 7 位）。 */
    private fun syncSafe(n: Int): ByteArray = byteArrayOf(
        ((n ushr 21) and 0x7F).toByte(), ((n ushr 14) and 0x7F).toByte(),
        ((n ushr 7) and 0x7F).toByte(), (n and 0x7F).toByte(),
    )

    /** 若开头是 ID3v2，返回整块(头+标签体+页脚)字节数，否则 0。 */
    private fun existingTagSize(src: RandomAccessFile): Long {
        // Anything shorter than a 10-byte header is treated as having no tag.
        if (src.length() < 10) return 0
        src.seek(0)
        val h = ByteArray(10).also { src.readFully(it) }
        if (!(h[0] == 'I'.code.toByte() && h[1] == 'D'.code.toByte() && h[2] == '3'.code.toByte())) return 0
        // Bytes 6 to 9 form a sync-safe size; for example, 00 00 02 01 gives (2 shl 7) or 1 = 257,
        // so 267 bytes are skipped.
        val size = ((h[6].toInt() and 0x7F) shl 21) or ((h[7].toInt() and 0x7F) shl 14) or
            ((h[8].toInt() and 0x7F) shl 7) or (h[9].toInt() and 0x7F)
        // Bit 0x10 of the flags byte signals a 10-byte footer, which is skipped as well.
        val hasFooter = (h[5].toInt() and 0x10) != 0
        return 10L + size + if (hasFooter) 10 else 0
    }
}

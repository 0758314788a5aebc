/*
 * Rewrites the metadata section of a FLAC file and leaves the audio frames untouched. It checks
 * the "fLaC" marker, then reads every metadata block as a (type, data) pair until the last-block
 * flag, and records where the audio begins. It builds a new block list in this order: STREAMINFO,
 * the other kept blocks, a fresh Vorbis comment, and an optional picture. Old comment, picture and
 * padding blocks are dropped. The result is streamed to a sibling ".tagtmp" file, which is then
 * renamed over the original.
 */
package com.pelnevel.player.tag

import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * 原生写 FLAC 标签（写到临时文件并替换原文件）：
 *  - VORBIS_COMMENT（Vorbis 注释）：写入所有非空标签。
 *  - PICTURE 块：封面。
 * 保留 STREAMINFO 与音频帧，仅重写元数据块。
 */
object FlacTagger {

    /**
     * Throws IllegalArgumentException through require when the first four bytes are not "fLaC".
     */
    fun write(file: File, tags: Map<String, String>, cover: ByteArray?, coverMime: String) {
        val tmp = File(file.parentFile, file.name + ".tagtmp")
        RandomAccessFile(file, "r").use { raf ->
            val magic = ByteArray(4)
            raf.readFully(magic)
            require(String(magic, Charsets.US_ASCII) == "fLaC") { "不是 FLAC 文件" }

            // 读取所有现有元数据块
            val blocks = ArrayList<Pair<Int, ByteArray>>() // type -> data
            var last = false
            while (!last) {
                // The top bit of the header byte marks the last block and the low 7 bits give the
                // type; for example, 0x84 means last block, type 4 (Vorbis comment).
                val hdr = raf.read()
                if (hdr < 0) throw IllegalArgumentException("FLAC 元数据损坏")
                last = (hdr and 0x80) != 0
                val type = hdr and 0x7F
                // The length is a 24-bit big-endian value; for example, bytes 00 01 00 give 256.
                val len = (raf.read() shl 16) or (raf.read() shl 8) or raf.read()
                val data = ByteArray(len)
                raf.readFully(data)
                blocks.add(type to data)
            }
            // After the last-block flag, the pointer sits on the first audio frame, and the copy
            // below seeks back to this spot.
            val audioStart = raf.filePointer

            // 新元数据块：STREAMINFO 在前（必须第一），保留其余非 Vorbis/Picture/Padding，再加新注释与封面
            val ordered = ArrayList<Pair<Int, ByteArray>>()
            // Only the first STREAMINFO block is kept, and it goes first.
            blocks.firstOrNull { it.first == TYPE_STREAMINFO }?.let { ordered.add(it) }
            for (b in blocks) {
                if (b.first == TYPE_STREAMINFO || b.first == TYPE_VORBIS || b.first == TYPE_PICTURE) continue
                // Padding is discarded, so the rewritten file carries no padding blocks.
                if (b.first == TYPE_PADDING) continue
                ordered.add(b)
            }
            // A Vorbis comment block is always written, even when every tag is blank; in that case
            // it holds only the vendor string and a count of 0.
            ordered.add(TYPE_VORBIS to vorbisComment(tags))
            if (cover != null && cover.isNotEmpty()) {
                ordered.add(TYPE_PICTURE to picture(cover, coverMime))
            }

            FileOutputStream(tmp).use { out ->
                out.write("fLaC".toByteArray(Charsets.US_ASCII))
                ordered.forEachIndexed { i, b ->
                    val isLast = i == ordered.lastIndex
                    // Only the final entry gets the 0x80 last-block bit, so a reader stops at the
                    // right block.
                    val hdr = (if (isLast) 0x80 else 0) or b.first
                    out.write(hdr)
                    val len = b.second.size
                    out.write((len ushr 16) and 0xFF)
                    out.write((len ushr 8) and 0xFF)
                    out.write(len and 0xFF)
                    out.write(b.second)
                }
                // 音频帧原样拷贝
                raf.seek(audioStart)
                // The buffer is 1 shl 18 = 262144 bytes.
                val buf = ByteArray(1 shl 18)
                while (true) {
                    val n = raf.read(buf)
                    if (n <= 0) break
                    out.write(buf, 0, n)
                }
            }
        }
        // If the first rename fails, the original is deleted and the rename is tried once more; a
        // second failure throws IllegalStateException.
        if (!tmp.renameTo(file)) {
            file.delete()
            if (!tmp.renameTo(file)) throw IllegalStateException("写入标签失败")
        }
    }

    /**
     * Builds the block body in little-endian order: vendor length, vendor bytes, entry count, then
     * each "KEY=value" entry with its length. With one entry "TITLE=A", the size is 4 + 11 + 4 +
     * (4 + 7) = 30.
     */
    private fun vorbisComment(tags: Map<String, String>): ByteArray {
        val vendor = "MusicPlayer".toByteArray(Charsets.UTF_8)
        val entries = tags.entries
            .filter { it.value.isNotBlank() }
            .map { "${it.key}=${it.value}".toByteArray(Charsets.UTF_8) }
        var size = 4 + vendor.size + 4
        entries.forEach { size += 4 + it.size }
        val buf = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)
        buf.putInt(vendor.size); buf.put(vendor)
        buf.putInt(entries.size)
        entries.forEach { buf.putInt(it.size); buf.put(it) }
        return buf.array()
    }

    // METADATA_BLOCK_PICTURE（全大端）：type(3 封面), mime, desc(空), w,h,depth,colors=0, data
    private fun picture(data: ByteArray, mime: String): ByteArray {
        val m = mime.toByteArray(Charsets.US_ASCII)
        // The capacity counts eight 4-byte ints plus the MIME string and the image; for example,
        // "image/jpeg" with a 1000-byte cover gives 32 + 10 + 1000 = 1042.
        val buf = ByteBuffer.allocate(4 + 4 + m.size + 4 + 4 + 4 + 4 + 4 + 4 + data.size).order(ByteOrder.BIG_ENDIAN)
        buf.putInt(3)            // picture type: front cover
        buf.putInt(m.size); buf.put(m)
        buf.putInt(0)            // description length
        buf.putInt(0); buf.putInt(0); buf.putInt(0); buf.putInt(0) // w,h,depth,indexed colors
        buf.putInt(data.size); buf.put(data)
        return buf.array()
    }

    /**
     * These are the block type codes from the low 7 bits of each metadata block header.
     */
    private const val TYPE_STREAMINFO = 0
    private const val TYPE_VORBIS = 4
    private const val TYPE_PICTURE = 6
    private const val TYPE_PADDING = 1
}

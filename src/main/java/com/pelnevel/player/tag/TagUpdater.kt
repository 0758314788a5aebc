/*
 * Rewrites the lyrics tags of a FLAC or MP3 file reached through a content Uri. updateFromUri
 * picks the format from the MIME type or the file name, copies the content into a cache file and
 * passes it to updateFile, which dispatches to a FLAC or an ID3 reader. Each reader gathers the
 * existing text tags into a map with Vorbis-style keys, keeps the last cover it parsed and
 * overlays the new lyrics. It then hands everything to FlacTagger or Id3Tagger to write the cache
 * file, which is streamed back to the Uri. Any exception along the way becomes a false result.
 */
package com.pelnevel.player.tag

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Writes merged song metadata (including the lyrics) back into the
 * audio file's embedded tags. Supports FLAC (Vorbis comments + PICTURE) and MP3
 * (ID3v2 text frames + APIC).
 *
 * Process: copy Uri -> temp file -> rewrite tags -> write back.
 */
object TagUpdater {

    /** Cover bytes are NOT modified here; only text tags + lyrics + existing cover rewritten. */
    fun updateFromUri(ctx: Context, uri: Uri, lyrics: String): Boolean = runCatching {
        // An empty extension means the format was not recognised, so the next line rejects it
        // before anything is copied.
        val ext = extOf(ctx, uri)
        if (ext != "flac" && ext != "mp3") return false
        // The cache copy is deleted by the finally block even when a later step fails or returns
        // early.
        val tmp = File(ctx.cacheDir, "tag_${System.currentTimeMillis()}.$ext")
        try {
            // A null stream from the resolver makes the elvis branch return false without touching
            // the Uri.
            ctx.contentResolver.openInputStream(uri)?.use { input ->
                tmp.outputStream().use { input.copyTo(it) }
            } ?: return false
            // Tags are rewritten only in the local copy, so a failure here leaves the Uri's
            // content unchanged.
            if (!updateFile(tmp, ext, lyrics)) return false
            // Try truncate-write first; fall back to a plain write.
            val written = runCatching {
                // Mode "wt" truncates, so a shorter rewritten file leaves no stale bytes at its
                // end; a provider that rejects the mode throws, and runCatching turns that into
                // false.
                ctx.contentResolver.openOutputStream(uri, "wt")?.use { out ->
                    tmp.inputStream().use { it.copyTo(out) }
                } != null
            }.getOrElse { false }
            // The plain "w" mode is tried only when "wt" failed or gave a null stream, and its
            // outcome is the function's result.
            written || runCatching {
                ctx.contentResolver.openOutputStream(uri, "w")?.use { out ->
                    tmp.inputStream().use { it.copyTo(out) }
                } != null
            }.getOrElse { false }
        } finally { tmp.delete() }
    }.getOrElse { false }

    fun updateFile(file: File, ext: String, lyrics: String): Boolean = runCatching {
        // Any extension other than "flac" is treated as MP3, so callers should pass one of the two
        // values that extOf returns.
        if (ext == "flac") updateFlac(file, lyrics) else updateMp3(file, lyrics)
        true
    }.getOrElse { false }

    // ---------------- FLAC ----------------

    private fun updateFlac(file: File, lyrics: String) {
        val vorbis: MutableMap<String, String> = mutableMapOf()
        var cover: ByteArray? = null

        RandomAccessFile(file, "r").use { raf ->
            val sig = ByteArray(4); raf.readFully(sig)
            // A file that does not start with the ASCII bytes fLaC makes require throw, and
            // updateFile reports false.
            require(String(sig, Charsets.US_ASCII) == "fLaC") { "不是 FLAC 文件" }
            var lastBlock: Boolean
            do {
                // A value of -1 means the file ended before a block marked as last, which aborts
                // the update.
                val b = raf.read().also { require(it >= 0) { "FLAC 元数据损坏" } }
                // Bit 0x80 marks the final metadata block, and the low seven bits give its type,
                // e.g. 0x84 is a last block of type 4; the next 3 bytes form a big-endian length.
                lastBlock = b and 0x80 != 0
                val blockType = b and 0x7F
                val len = (raf.read() shl 16) or (raf.read() shl 8) or raf.read()
                val block = ByteArray(len).also { raf.readFully(it) }
                when (blockType) {
                    // Type 4 is the Vorbis comment and type 6 a picture; this loop skips every
                    // other block type.
                    4 -> parseVorbis(block, vorbis)
                    6 -> cover = parsePicture(block)
                }
            } while (!lastBlock)
        }

        // Blank lyrics leave any lyrics already read from the file in place.
        if (lyrics.isNotBlank()) {
            listOf("LYRICS", "UNSYNCEDLYRICS", "USLT").forEach { vorbis[it] = lyrics }
        }
        // The MIME type is fixed here and is not taken from the parsed picture block.
        FlacTagger.write(file, vorbis, cover, "image/jpeg")
    }

    private fun parseVorbis(block: ByteArray, m: MutableMap<String, String>) {
        val bb = ByteBuffer.wrap(block).order(ByteOrder.LITTLE_ENDIAN)
        // A malformed block stops parsing at the bad entry but keeps the pairs already added.
        runCatching {
            // The vendor string is skipped by its length, leaving the comment count and the
            // comments.
            val vlen = bb.int; bb.position(bb.position() + vlen)
            val n = bb.int
            repeat(n) {
                val l = bb.int
                val bytes = ByteArray(l); bb.get(bytes)
                val pair = String(bytes, Charsets.UTF_8)
                val eq = pair.indexOf('=')
                // Keys are uppercased, so "title=A" followed by "TITLE=B" leaves TITLE=B; entries
                // without '=' or with an empty key are ignored.
                if (eq > 0) m[pair.substring(0, eq).uppercase()] = pair.substring(eq + 1)
            }
        }
    }

    private fun parsePicture(block: ByteArray): ByteArray? = runCatching {
        val bb = ByteBuffer.wrap(block).order(ByteOrder.BIG_ENDIAN)
        bb.int                // picture type
        val mimeLen = bb.int; bb.position(bb.position() + mimeLen)
        val descLen = bb.int; bb.position(bb.position() + descLen)
        // Width, height, depth and colour count are read only to move the position forward.
        bb.int; bb.int; bb.int; bb.int   // w,h,depth,colors
        val dataLen = bb.int
        // A data length past the block's end makes get throw, so this block yields null and clears
        // any cover read before it.
        ByteArray(dataLen).also { bb.get(it) }
    }.getOrNull()

    // ---------------- MP3 (ID3v2.3) ----------------

    private fun updateMp3(file: File, lyrics: String) {
        val bytes = file.readBytes()
        val m = mutableMapOf<String, String>()
        var cover: ByteArray? = null

        // Each byte contributes its low seven bits, e.g. 00 00 02 01 gives 2*128+1 = 257.
        fun syncSafe(at: Int) = ((bytes[at].toInt() and 0x7F) shl 21) or ((bytes[at + 1].toInt() and 0x7F) shl 14) or
                ((bytes[at + 2].toInt() and 0x7F) shl 7) or (bytes[at + 3].toInt() and 0x7F)

        // Without an ID3 header the map stays empty, so the title check below makes the update
        // fail.
        if (bytes.size > 10 && bytes.copyOfRange(0, 3).toString(Charsets.US_ASCII) == "ID3") {
            // Tag size is synchsafe (7 bits per byte)
            val size = syncSafe(6)
            // The tag ends 10 + size bytes in, capped at the file length when the size overstates
            // it.
            val tagEnd = minOf(10 + size, bytes.size)
            val v4 = bytes[3].toInt() == 4
            var idx = 10
            // Each frame header is 10 bytes (ID, size, flags), and the loop stops when a full
            // header no longer fits.
            while (idx + 10 <= tagEnd) {
                val id = bytes.copyOfRange(idx, idx + 4).toString(Charsets.US_ASCII)
                // A zero byte where an ID should start marks the padding after the last frame.
                if (id[0].code == 0) break
                // Frame sizes are plain 32-bit big-endian in v2.3 and synchsafe in v2.4.
                val fsize = if (v4) syncSafe(idx + 4) else ((bytes[idx + 4].toInt() and 0xFF) shl 24) or
                        ((bytes[idx + 5].toInt() and 0xFF) shl 16) or
                        ((bytes[idx + 6].toInt() and 0xFF) shl 8) or
                        (bytes[idx + 7].toInt() and 0xFF)
                // A zero-size or oversized frame ends parsing, and the frames already read are
                // kept.
                if (fsize <= 0 || idx + 10 + fsize > tagEnd) break
                val payload = bytes.copyOfRange(idx + 10, idx + 10 + fsize)
                when (id) {
                    "APIC" -> cover = parseApic(payload)
                    "TALB" -> m["ALBUM"] = decodeText(payload)
                    "TIT2" -> m["TITLE"] = decodeText(payload)
                    "TIT3" -> m["SUBTITLE"] = decodeText(payload)
                    "TPE1" -> m["ARTIST"] = decodeText(payload)
                    "TPE2" -> m["ALBUMARTIST"] = decodeText(payload)
                    "TPOS" -> m["DISCNUMBER"] = decodeText(payload)
                    "TRCK" -> m["TRACKNUMBER"] = decodeText(payload)
                    "TYER" -> m["DATE"] = decodeText(payload)
                    "COMM" -> m["COMMENT"] = langText(payload)
                    "USLT" -> m["LYRICS"] = langText(payload)
                }
                idx += 10 + fsize
            }
        }

        // Non-blank lyrics replace any USLT text read above.
        if (lyrics.isNotBlank()) m["LYRICS"] = lyrics
        if (m["TITLE"].isNullOrBlank()) error("标签里没有标题，未写入")   // nothing is written without a title
        Id3Tagger.write(file, m, cover, "image/jpeg")
    }

    private fun decodeText(frame: ByteArray): String = runCatching {
        // An empty frame gives an empty string; otherwise byte 0 selects the charset for the
        // remaining bytes.
        if (frame.isEmpty()) return ""
        val enc = frame[0].toInt()
        val s = frame.copyOfRange(1, frame.size)
        val text = when (enc) {
            0 -> String(s, Charsets.ISO_8859_1)
            3 -> String(s, Charsets.UTF_8)
            else -> {
                val be = enc == 2 || (s.size >= 2 && s[0] == 0xFE.toByte() && s[1] == 0xFF.toByte())
                val bom = s.size >= 2 && ((s[0] == 0xFF.toByte() && s[1] == 0xFE.toByte()) || (enc == 1 && be))
                // For example, encoding 1 with FF FE 41 00 00 00 has a mark but is not big-endian,
                // so decoding starts at 2, one zero pair is dropped and 41 00 decodes as "A".
                val start = if (bom) 2 else 0
                var endIdx = s.size
                // Encoding 2, or 1 with an FE FF mark, is UTF-16BE; other encodings than 0 and 3 are
                // read as UTF-16LE after an optional FF FE mark. Trailing zeros are removed in pairs,
                // so a code unit is never split.
                while (endIdx - 2 >= start && s[endIdx - 1] == 0.toByte() && s[endIdx - 2] == 0.toByte()) endIdx -= 2
                String(s, start, endIdx - start, if (be) Charsets.UTF_16BE else Charsets.UTF_16LE)
            }
        }
        // Trailing NULs from the ISO-8859-1 and UTF-8 branches are removed here too, and any
        // decoding error yields "".
        text.trimEnd('\u0000')
    }.getOrElse { "" }

    /** COMM and USLT: encoding, 3-byte language, a description ending in a zero, then the text. */
    private fun langText(frame: ByteArray): String =
        if (frame.size < 4) "" else decodeText(byteArrayOf(frame[0]) + frame.copyOfRange(4, frame.size)).substringAfter('\u0000').trimStart('\uFEFF')

    private fun parseApic(frame: ByteArray): ByteArray? = runCatching {
        // Index 0 is the encoding byte, so the MIME string starts at 1 and ends at a single zero
        // byte.
        var i = 1
        while (i < frame.size && frame[i] != 0.toByte()) i++; i++   // mime
        i++                                           // picture type
        // In UTF-16 (encodings 1 and 2) the description ends at a 00 00 code unit.
        if (frame[0].toInt() == 1 || frame[0].toInt() == 2) { while (i + 1 < frame.size && (frame[i] != 0.toByte() || frame[i + 1] != 0.toByte())) i += 2; i += 2 }
        else { while (i < frame.size && frame[i] != 0.toByte()) i++; i++ }   // description
        // A frame with no bytes left after the description gives no cover.
        if (i >= frame.size) return null
        frame.copyOfRange(i, frame.size)
    }.getOrNull()

    private fun extOf(ctx: Context, uri: Uri): String {
        // A type that throws or is null becomes an empty string, so the file name decides instead.
        val type = runCatching { ctx.contentResolver.getType(uri) }.getOrNull().orEmpty()
        return when {
            type.contains("flac") -> "flac"
            type.contains("mpeg") || type.contains("mp3") -> "mp3"
            else -> {
                val n = runCatching { uri.lastPathSegment }.getOrNull().orEmpty()
                when {
                    // The name check ignores case, so "Song.MP3" gives mp3; any other name gives
                    // "", which updateFromUri rejects.
                    n.endsWith(".flac", true) -> "flac"
                    n.endsWith(".mp3", true) -> "mp3"
                    else -> ""
                }
            }
        }
    }
}

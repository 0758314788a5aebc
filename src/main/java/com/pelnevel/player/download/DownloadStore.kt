/*
 * Copies a finished temporary download into lasting storage and returns a Uri for the result. save
 * builds a sanitized "title-artist.ext" name, then picks one writer. Below Android 10 it copies
 * straight into the public Music directory and starts a media scan. Otherwise it writes into a
 * document tree stored in AppPrefs if one is set, or else into a pending MediaStore audio row.
 * Each writer reports failure by throwing IOException, and the temporary file is only read.
 */
package com.pelnevel.player.download

import android.content.ContentValues
import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.documentfile.provider.DocumentFile
import com.pelnevel.player.prefs.AppPrefs
import java.io.File
import java.io.IOException

/**
 * 下载落盘工具。去处：
 *  · Android 9 及以下：公共音乐目录
 *  · MediaStore（默认，公共音乐目录→系统媒体库看得到）
 *  · SAF 授权目录（URI 授权树里建文件）
 */
object DownloadStore {

    /**
     * Replaces each path-illegal or control character (backslash, slash, colon, star, question
     * mark, quote, angle brackets, pipe, CR, LF, tab) with an underscore, then trims; for example
     * "a/b:c " becomes "a_b_c", and a name that is blank afterwards becomes "未知".
     */
    fun safeName(s: String): String =
        s.replace(Regex("[\\\\/:*?\"<>|\\r\\n\\t]"), "_").trim().ifBlank { "未知" }

    fun mimeOf(ext: String): String = when (ext.lowercase()) {
        "flac"     -> "audio/flac"
        "wav"      -> "audio/wav"
        "m4a"      -> "audio/mp4"
        "ape"      -> "audio/ape"
        "mp3"      -> "audio/mpeg"
        else       -> "audio/*"
    }

    /** 把临时文件落盘 → 返回目标文件的 Uri */
    @Throws(IOException::class)
    suspend fun save(
        ctx: Context,
        tmp: File,
        ext: String,
        meta: Downloader.Meta
    ): Uri {
        // Example: title "Song", artist "A/B" and ext "mp3" give "Song-A_B.mp3"; ext itself is not
        // sanitized.
        val rawName = "${safeName(meta.title)}-${safeName(meta.artist)}.$ext"
        // Below API 29 the RELATIVE_PATH and IS_PENDING columns used later do not exist, so this
        // path runs and any chosen tree is ignored.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return saveLegacy(ctx, tmp, ext, rawName)
        }
        // On API 29 and above a stored tree Uri takes priority over MediaStore.
        val tree = AppPrefs.downloadTree(ctx)
        return if (tree != null) {
            saveToTree(ctx, tree, tmp, ext, rawName, meta)
        } else {
            saveToMediaStore(ctx, tmp, ext, rawName, meta)
        }
    }

    /* ─────────────────────────── Android 9 及以下：直接写公共音乐目录 ─────────────────────────── */
    @Throws(IOException::class)
    private fun saveLegacy(ctx: Context, tmp: File, ext: String, rawName: String): Uri {
        val dir = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
            "PelneVelPlayer"
        )
        // Throws only when the directory is missing and cannot be created.
        if (!dir.exists() && !dir.mkdirs()) {
            throw IOException("无法创建目录 ${dir.absolutePath}")
        }
        // A file already present under the same name is overwritten by the copy below.
        val dest = File(dir, rawName)
        // use closes both streams even if copyTo throws; 131072 is a 128 KiB copy buffer.
        tmp.inputStream().use { input ->
            dest.outputStream().use { input.copyTo(it, 131072) }
        }
        // Any result shorter than 4096 bytes is treated as a failed write.
        if (dest.length() < 4096) throw IOException("写入失败（${dest.length()} 字节）")
        // The scan registers the new file with the media library asynchronously; with a null
        // callback its result is not awaited.
        MediaScannerConnection.scanFile(
            ctx, arrayOf(dest.absolutePath), arrayOf(mimeOf(ext)), null
        )
        return Uri.fromFile(dest)
    }

    /* ─────────────────────────── Android 10+ 默认：MediaStore ─────────────────────────── */
    @Throws(IOException::class)
    private fun saveToMediaStore(
        ctx: Context,
        tmp: File,
        ext: String,
        rawName: String,
        meta: Downloader.Meta
    ): Uri {
        val resolver = ctx.contentResolver
        // The tags go into the row itself, so the media library can show them without reading the
        // file.
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, rawName)
            put(MediaStore.MediaColumns.MIME_TYPE, mimeOf(ext))
            put(MediaStore.MediaColumns.RELATIVE_PATH, "Music/PelneVelPlayer")
            // IS_PENDING 1 hides the entry from other apps until it is cleared after the copy.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
            put(MediaStore.Audio.Media.TITLE, meta.title)
            put(MediaStore.Audio.Media.ARTIST, meta.artist)
            put(MediaStore.Audio.Media.ALBUM, meta.album)
            if (meta.trackNo > 0) {
                // Packs disc and track into one number: disc 2, track 5 gives 2005, and disc 0
                // gives just the track number; skipped when trackNo is 0 or less.
                put(MediaStore.Audio.Media.TRACK, meta.discNo * 1000 + meta.trackNo)
            }
            if (meta.year > 0) {
                put(MediaStore.Audio.Media.YEAR, meta.year)
            }
        }
        // insert creates an empty entry under Music and returns its content Uri; a null result
        // becomes IOException before any cleanup is needed.
        val uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values)
            ?: throw IOException("无法在媒体库创建文件")
        try {
            // A null output stream is turned into IOException inside the try, so the new row is
            // deleted as well.
            resolver.openOutputStream(uri)?.use { out ->
                tmp.inputStream().use { it.copyTo(out, 131072) }
            } ?: throw IOException("无法写入媒体库")
            val done = ContentValues().apply {
                put(MediaStore.MediaColumns.IS_PENDING, 0)
            }
            // Clearing IS_PENDING publishes the finished file to other apps.
            resolver.update(uri, done, null, null)
        } catch (e: Exception) {
            // 写入失败时删掉半成品条目
            runCatching { resolver.delete(uri, null, null) }
            // The original exception is rethrown; runCatching swallows delete errors so they
            // cannot hide it.
            throw e
        }
        return uri
    }

    /* ─────────────────────────── 用户自选 SAF 目录 ─────────────────────────── */
    @Throws(IOException::class)
    private fun saveToTree(
        ctx: Context,
        tree: Uri,
        tmp: File,
        ext: String,
        rawName: String,
        meta: Downloader.Meta
    ): Uri {
        // fromTreeUri returns null when the stored tree cannot be resolved.
        val dir = DocumentFile.fromTreeUri(ctx, tree)
            ?: throw IOException("下载目录已失效，请重新选择")
        // Write access is checked up front so the error can ask the user to choose the directory
        // again.
        if (!dir.canWrite()) throw IOException("没有写入该目录的权限，请重新选择")

        // Reusing a writable file with the same name makes a repeated download overwrite it
        // instead of adding another file.
        val existing = reusableChild(dir, rawName)
        val dest = existing ?: dir.createFile(mimeOf(ext), rawName)
            ?: throw IOException("无法在下载目录创建文件")
        // Mode "wt" truncates, so a longer reused file keeps no leftover tail bytes.
        ctx.contentResolver.openOutputStream(dest.uri, "wt")?.use { out ->
            tmp.inputStream().use { it.copyTo(out, 131072) }
        } ?: throw IOException("无法写入下载目录")
        return dest.uri
    }

    /** 目录下已有同名且可写的文件时复用它，否则返回 null */
    private fun reusableChild(dir: DocumentFile, name: String): DocumentFile? {
        val hit = dir.findFile(name) ?: return null
        // A directory or a read-only entry with that name yields null, so the caller creates a new
        // file instead.
        return if (hit.isFile && hit.canWrite()) hit else null
    }
}

/*
 * Keeps remote covers on disk. The MD5 hex digest of the URL names the file, so one address always
 * maps to one file. An existing non-empty file is returned without a request, and a failed or
 * unsuccessful download gives null. The work runs on the IO dispatcher.
 */
package com.pelnevel.player.store

import android.content.Context
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/** 歌单封面落盘：http 封面存进 filesDir/covers，歌单长期保存时不再依赖网络。 */
object CoverStore {
    private val client by lazy { OkHttpClient.Builder().callTimeout(20, TimeUnit.SECONDS).build() }

    /** 返回磁盘路径；下载失败为 null。同一地址只存一份。 */
    suspend fun save(ctx: Context, url: String): String? = withContext(Dispatchers.IO) {
        val name = MessageDigest.getInstance("MD5").digest(url.toByteArray()).joinToString("") { "%02x".format(it) }
        val f = File(File(ctx.filesDir, "covers").apply { mkdirs() }, name)
        // A length of 0 also covers a file that does not exist yet.
        if (f.length() > 0) return@withContext f.absolutePath
        runCatching {
            client.newCall(Request.Builder().url(url).build()).execute().use { r ->
                if (!r.isSuccessful) return@runCatching null
                f.outputStream().use { out -> r.body!!.byteStream().copyTo(out) }
                f.absolutePath
            }
        }.getOrNull()
    }
}

package com.pelnevel.player.lyrics

import android.content.Context
import android.net.Uri
import com.pelnevel.player.plugin.Providers
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Collections

object LyricsRepo {
    private val cache = Collections.synchronizedMap(HashMap<String, List<LyricLine>>())
    @Volatile private var appCtx: Context? = null

    /** Call once from Application so [text] can look up overrides and providers. */
    fun init(ctx: Context) { appCtx = ctx.applicationContext }

    /** Raw lyric text: user override first, then plugin providers; empty if none. */
    suspend fun text(name: String, artist: String): String = withContext(Dispatchers.IO) {
        // Before init this returns an empty string, and load then caches the parse of it.
        val ctx = appCtx ?: return@withContext ""
        // A failing override read counts as no override and falls through to providers.
        runCatching { LyricsOverride.get(ctx, name, artist) }.getOrNull()?.takeIf { it.isNotBlank() }
            ?: run {
                val remote = Providers.lyrics(ctx, name, artist)
                if (remote.isNullOrBlank()) "" else remote
            }
    }

    /** Like [load], but for content, file and dacnet- URIs the embedded tag lyrics
     *  are used first when present. */
    suspend fun loadFor(ctx: Context, name: String, artist: String, localUri: String?): List<LyricLine> =
        withContext(Dispatchers.IO) {
            if (!localUri.isNullOrBlank()) {
                val u = Uri.parse(localUri)
                // local / dacnet- URIs → read tag lyrics
                if (u.scheme == "content" || u.scheme == "file" || u.scheme?.startsWith("dacnet-") == true) {
                    val tag = runCatching { LocalLyrics.read(ctx, u) }.getOrNull()
                    // Tag lyrics skip the cache and the override and are read on every call.
                    if (!tag.isNullOrBlank()) return@withContext Lrc.parse(tag)
                }
            }
            load(name, artist)
        }

    suspend fun load(name: String, artist: String): List<LyricLine> = withContext(Dispatchers.IO) {
        val key = LyricsOverride.key(name, artist)
        // An override saved after the lyrics were cached wins over them.
        appCtx?.let { c -> LyricsOverride.get(c, name, artist)?.let { return@withContext Lrc.parse(it) } }
        cache[key]?.let { return@withContext it }
        val lyrics = Lrc.parse(text(name, artist))
        // Past 60 entries the whole cache is dropped, not one entry.
        if (cache.size > 60) cache.clear()
        cache[key] = lyrics
        lyrics
    }
}

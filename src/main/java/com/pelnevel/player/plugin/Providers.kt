/*
 * Routes every source-related call through the plugins that PluginManager reports as enabled, and
 * each kind of call has its own fallback order. Search walks the search-capable plugins and
 * returns the first non-empty result. Stream resolution asks exactly one plugin, picked from the
 * track's provider id. Lyrics, covers and enrichment walk a metadata order of third-party plugins
 * followed by the builtin one. Tracks are converted to and from PluginTrack, with source, sign and
 * time carried in the extra map. A PluginLimitException escapes search and resolve untouched,
 * while other plugin failures are swallowed or wrapped.
 */
package com.pelnevel.player.plugin

import android.content.Context
import com.pelnevel.player.model.Quality
import com.pelnevel.player.model.StreamInfo
import com.pelnevel.player.model.Track
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 把音源相关的调用（搜索、直链、元数据、歌词、封面）统一转给已启用的插件。
 */
object Providers {
    /** 是否至少有任意插件启用，决定界面是引导导入还是照常使用。 */
    fun hasPlugin(ctx: Context): Boolean = PluginManager.enabledPlugins(ctx).isNotEmpty()

    /** 让插件管理器重新加载插件。 */
    fun reload(ctx: Context) = PluginManager.refresh(ctx)

    /** 按搜索顺位逐家尝试，返回第一家非空的结果；全都失败时抛出最后一家的错误信息。 */
    suspend fun search(ctx: Context, keyword: String, page: Int, size: Int, quality: Quality): List<Track> =
        withContext(Dispatchers.IO) {
            // An empty order ends the search with the no-plugin message before any plugin is
            // tried.
            val list = searchOrder(ctx)
            if (list.isEmpty()) throw IOException(noPluginMessage())
            var lastError: String? = null
            for (p in list) {
                // Each failure is caught here, so one broken plugin only moves the loop on to the
                // next plugin.
                val r = runCatching { p.search(keyword, page, size, quality.name) }
                val err = r.exceptionOrNull()
                if (err != null) {
                    // 限流异常直接上抛，不再换下一家继续搜。
                    if (err is PluginLimitException) throw err
                    // Only the latest message is kept. For example, if A throws "timeout" and B
                    // returns an empty list, the final IOException carries "timeout".
                    lastError = err.message
                }
                val ok = r.getOrDefault(emptyList())
                // Results are tagged with the producing plugin's id, which choose later uses to
                // send resolve, cover and enrich back to the same plugin.
                if (ok.isNotEmpty()) return@withContext ok.map { it.toTrack(p.id) }
            }
            // The call throws only when no plugin returned results and at least one of them
            // failed. If every plugin simply returned nothing, the caller gets an empty list.
            lastError?.let { throw IOException(it) }
            emptyList()
        }

    /** 搜索顺位：按插件列表序取“启用且提供搜索”的；取不到由调用方决定怎么提示。 */
    internal fun searchOrder(ctx: Context): List<MusicPlugin> =
        PluginManager.enabledPlugins(ctx).filter { it.providesSearch }

    /**
     * 元数据顺位：先“提供元数据的第三方插件”（列表序），最后才是内置兜底。
     * 只有启用的插件参与。
     */
    private fun metadataOrder(ctx: Context): List<MusicPlugin> {
        val enabled = PluginManager.enabledPlugins(ctx)
        // The builtin is excluded here so that it is always appended last, whatever its position
        // in the plugin list.
        val thirdParty = enabled.filter { it.providesMetadata && it.id != BuiltinMetadata.ID }
        val builtin = enabled.firstOrNull { it.id == BuiltinMetadata.ID }
        // 汇总启用的搜索插件偏好的元数据来源，交给内置兜底做匹配参考。
        val preferred = enabled.filter { it.providesSearch }.flatMap { p ->
            runCatching { p.preferredMetadata() }.getOrDefault(emptyList())
        }
        // setPreferred runs only when the builtin entry really is a BuiltinMetadata, and a failure
        // there is ignored. Because this order is rebuilt on every lyrics, cover or enrich call,
        // the preferences are refreshed each time.
        val bm = builtin as? BuiltinMetadata
        bm?.let { runCatching { it.setPreferred(preferred) } }
        return thirdParty + listOfNotNull(builtin)
    }

    /**
     * 取直链：只向本首歌所属（或退回的）那一个音源请求一次，不自动换源重试。
     * 限流异常原样上抛，其他失败包装成带插件名的 IOException。
     */
    fun resolve(ctx: Context, track: Track, quality: Quality, force: Boolean = false): StreamInfo {
        // There is no retry loop. The only fallback is choose switching to the first enabled
        // plugin when the owner is disabled or gone.
        val p = choose(ctx, track.provider) ?: throw IOException(noPluginMessage())
        val stream = runCatching { p.resolve(track.toPlugin(), quality.name, force) }.getOrElse { e ->
            if (e is PluginLimitException) throw e
            // When the exception has no message, its class name is used instead.
            throw IOException("${p.name} 取直链失败：${e.message ?: e.javaClass.simpleName}", e)
        }
        // A blank url is rejected even though the plugin call succeeded.
        if (stream.url.isBlank()) throw IOException("${p.name} 返回了空直链")
        // Blank plugin fields fall back to the track's own values or to the requested quality's
        // label and format, while size is taken as it comes.
        return StreamInfo(
            url = stream.url,
            name = stream.name.ifBlank { track.name },
            artist = stream.artist.ifBlank { track.artist },
            album = stream.album.ifBlank { track.album },
            cover = stream.cover.ifBlank { track.cover },
            quality = stream.quality.ifBlank { quality.label },
            format = stream.format.ifBlank { quality.format },
            size = stream.size,
        )
    }

    /** 歌词：启用的元数据插件按顺位取，取到第一份非空的即返回。 */
    fun lyrics(ctx: Context, name: String, artist: String): String? {
        for (p in metadataOrder(ctx)) {
            // A throwing plugin counts the same as a plugin with no lyrics.
            val l = runCatching { p.lyrics(name, artist) }.getOrNull()
            if (!l.isNullOrBlank()) return l
        }
        return null
    }

    /**
     * 歌词多源候选：按顺位收齐每家返回的非空候选，供“歌词”页换源。
     * 顺序 = metadataOrder（第三方插件优先、内置兜底垫底），与单源取歌词的偏好一致。
     */
    fun searchLyrics(ctx: Context, name: String, artist: String, durationMs: Long): List<PluginLyrics> {
        val out = mutableListOf<PluginLyrics>()
        for (p in metadataOrder(ctx)) {
            val list = runCatching {
                p.searchLyrics(name, artist, durationMs)
            }.getOrDefault(emptyList())
            for (l in list) {
                // 给没自报来源的候选补上家名，换源角标才显示得出是哪家。
                if (l.text.isNotBlank()) out.add(l.copy(source = l.source.ifBlank { p.name }))
            }
        }
        return out
    }

    /**
     * 封面：先问本首歌所属音源插件（需提供元数据），取不到再按元数据顺位问其余插件；
     * 空串视同没有，全都取不到返回 null。
     */
    fun cover(ctx: Context, track: Track): String? {
        val owner = choose(ctx, track.provider)
        if (owner != null && owner.providesMetadata) {
            val c = runCatching { owner.cover(track.toPlugin()) }.getOrNull()
            if (!c.isNullOrBlank()) return c
        }
        for (p in metadataOrder(ctx)) {
            // Identity comparison skips the owner so that it is not asked a second time.
            if (p === owner) continue
            val c = runCatching { p.cover(track.toPlugin()) }.getOrNull()
            if (!c.isNullOrBlank()) return c
        }
        return null
    }

    /** 详情等处按需补全：先问所属音源，取不到再按元数据顺位问其余插件，都没有返回 null。 */
    fun enrich(ctx: Context, track: Track, quality: Quality): PluginMeta? {
        val owner = choose(ctx, track.provider)
        if (owner != null && owner.providesMetadata) {
            // Unlike cover, any non-null PluginMeta counts as found, with no check on its fields.
            val m = runCatching { owner.enrich(track.toPlugin(), quality.name) }.getOrNull()
            if (m != null) return m
        }
        for (p in metadataOrder(ctx)) {
            if (p === owner) continue
            val m = runCatching { p.enrich(track.toPlugin(), quality.name) }.getOrNull()
            if (m != null) return m
        }
        return null
    }

    fun noPluginMessage(): String = "还没有启用任何音源插件：请到「设置 → 音源插件」导入"

    /**
     * 选用哪个插件：指定的且仍启用就用它；指定的停用/删除了就退回第一个启用的插件。
     */
    private fun choose(ctx: Context, providerId: String): MusicPlugin? {
        val byId = PluginManager.byId(ctx, providerId)
        // A plugin that exists but is disabled is handled like a missing one. For example, if a
        // track's plugin "a" is disabled and enabled is [b, c], the call goes to b.
        if (byId != null && PluginManager.isEnabled(ctx, byId.id)) return byId
        return PluginManager.enabledPlugins(ctx).firstOrNull()
    }

    /**
     * Missing extras become empty strings, and a non-numeric time becomes 0.
     */
    internal fun PluginTrack.toTrack(providerId: String) = Track(
        id = id, name = name, artist = artist, album = album, cover = cover,
        source = extra["source"] ?: "",
        sign = extra["sign"] ?: "", time = extra["time"]?.toLongOrNull() ?: 0L,
        quality = quality, provider = providerId,
    )

    private fun Track.toPlugin() = PluginTrack(
        id = id, name = name, artist = artist, album = album, cover = cover, quality = quality,
        extra = buildMap {
            // Only non-empty values are written. So a Track with time 0 produces no "time" key,
            // which toTrack reads back as 0.
            if (source.isNotEmpty()) put("source", source)
            if (sign.isNotEmpty()) put("sign", sign)
            if (time > 0) put("time", time.toString())
        },
    )
}

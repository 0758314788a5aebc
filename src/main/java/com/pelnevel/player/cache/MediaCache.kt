package com.pelnevel.player.cache

import android.content.Context
import androidx.media3.common.util.UnstableApi
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import java.io.File

/** 播放缓存：http 媒体边播边存到 cacheDir/media，file / content 等直接读。 */
@UnstableApi
object MediaCache {
    const val DIR = "media"
    private const val MAX_BYTES = 512L * 1024 * 1024
    private var cache: SimpleCache? = null

    /** 一个目录只能有一个 SimpleCache，整个进程共用这一个。 */
    @Synchronized
    private fun cache(ctx: Context): SimpleCache = cache ?: SimpleCache(
        File(ctx.applicationContext.cacheDir, DIR), LeastRecentlyUsedCacheEvictor(MAX_BYTES),
        StandaloneDatabaseProvider(ctx.applicationContext),
    ).also { cache = it }

    /** DefaultDataSource 自己读 file / content / asset，其余（http）交给带缓存的上游。 */
    fun switchingFactory(ctx: Context): DataSource.Factory = DefaultDataSource.Factory(ctx.applicationContext,
        CacheDataSource.Factory().setCache(cache(ctx)).setUpstreamDataSourceFactory(DefaultHttpDataSource.Factory()))

    /** 丢掉某个地址已缓存的内容（缓存键即地址本身）。 */
    fun removeUrl(ctx: Context, url: String) = cache(ctx).removeResource(url)

    /** 清空播放缓存（设置页“清除缓存”）。 */
    fun clear(ctx: Context) = cache(ctx).keys.toList().forEach { removeUrl(ctx, it) }
}

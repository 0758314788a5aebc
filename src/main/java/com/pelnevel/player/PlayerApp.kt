package com.pelnevel.player

import android.app.Application
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.disk.DiskCache
import com.pelnevel.player.download.DownloadQueue
import com.pelnevel.player.log.AppLog
import com.pelnevel.player.lyrics.LyricsRepo
import com.pelnevel.player.prefs.AppPrefs

class PlayerApp : Application(), ImageLoaderFactory {

    override fun onCreate() {
        super.onCreate()
        AppLog.init(this)
        LyricsRepo.init(this)
        DownloadQueue.init(this)
    }

    /** 封面图片的磁盘缓存上限跟随 AppPrefs.imageCacheMb。 */
    override fun newImageLoader(): ImageLoader = ImageLoader.Builder(this)
        .diskCache {
            DiskCache.Builder()
                .directory(cacheDir.resolve("image_cache"))
                .maxSizeBytes(AppPrefs.imageCacheMb(this) * 1024L * 1024L)
                .build()
        }
        .build()
}

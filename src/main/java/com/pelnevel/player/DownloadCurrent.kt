/*
 * Downloads the playing track by building a StreamInfo from the item's media metadata and extras,
 * enriching it through MetaEnricher, passing the result to Downloader, and then showing a
 * completion toast.
 */
package com.pelnevel.player

import android.os.Bundle
import android.widget.Toast

import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata

import com.pelnevel.player.audio.PlayQueue
import com.pelnevel.player.download.Downloader
import com.pelnevel.player.download.MetaEnricher
import com.pelnevel.player.model.Quality
import com.pelnevel.player.model.StreamInfo
import kotlinx.coroutines.CancellationException

/** Скачать текущий трек по url. */
internal suspend fun downloadCurrent(activity: PlayerActivity, url: String, md: MediaMetadata, ex: Bundle?, quality: Quality, item: MediaItem) {
    // Any failure, enrichment included, becomes a toast instead of propagating; a cancelled
    // coroutine (the screen closed) stops without one.
    try {
        // Missing metadata fields become empty strings, while the quality text falls back to the
        // chosen quality's label when the extras carry none.
        val info = StreamInfo(
            url,
            md.title?.toString().orEmpty(),
            md.artist?.toString().orEmpty(),
            md.albumTitle?.toString().orEmpty(),
            md.artworkUri?.toString().orEmpty(),
            ex?.getString(PlayQueue.EXTRA_QUALITY) ?: quality.label,
            ex?.getString(PlayQueue.EXTRA_FORMAT).orEmpty(),
            ex?.getString(PlayQueue.EXTRA_SIZE).orEmpty(),
        )
        // The id from the extras takes priority, and the item's mediaId is used only when that id
        // is absent.
        val trackId = ex?.getString(PlayQueue.EXTRA_ID) ?: item.mediaId
        val meta = MetaEnricher.build(activity, info, quality, trackId)
        // The progress callback ignores its value, so the completion toast appears only after
        // download returns.
        Downloader.download(activity, url, meta) { _ -> }
        Toast.makeText(activity, R.string.download_done, Toast.LENGTH_SHORT).show()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Toast.makeText(activity, activity.getString(R.string.download_failed, e.message.orEmpty()), Toast.LENGTH_SHORT).show()
    }
}

package com.pelnevel.player

import android.net.Uri

import coil.Coil
import coil.request.ImageRequest

import com.pelnevel.player.audio.PlayerHub
import com.pelnevel.player.net.NetMeta

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Подставляет теги сетевого трека, если всё ещё играет тот же трек. */
internal suspend fun applyNetTags(activity: PlayerActivity, id: String, uri: Uri) {
    // A null probe result means there is nothing to apply.
    val meta = withContext(Dispatchers.IO) { NetMeta.probe(activity, uri) } ?: return
    val cur = PlayerHub.controller?.currentMediaItem?.mediaId
    // Probing can outlast the track, so results for a replaced item are dropped.
    if (cur != id) return

    // Blank tags leave the text already shown untouched.
    if (meta.title.isNotBlank()) {
        activity.b.title.text = meta.title
        // Selection lets a marquee-ellipsized title scroll.
        activity.b.title.isSelected = true
    }
    if (meta.artist.isNotBlank()) activity.b.artist.text = meta.artist
    if (meta.spec.isNotBlank()) activity.b.qualityLabel.text = meta.spec

    // Обложка из тегов (если есть).
    meta.cover?.let { f ->
        activity.b.cover.let { img ->
            val uri = Uri.fromFile(f)
            Coil.imageLoader(img.context).enqueue(
                ImageRequest.Builder(img.context)
                    .data(uri).target(img).build(),
            )
        }
    }
    // Лирика ждёт корректный title/artist — перезагружаем, если она относится к этому треку.
    if (meta.title.isNotBlank() && id == activity.lyricsFor) {
        activity.loadLyrics(meta.title, meta.artist)
    }
}

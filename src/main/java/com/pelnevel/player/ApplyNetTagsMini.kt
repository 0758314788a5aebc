/*
 * Reads a network stream's tags on the IO dispatcher and copies the title, the artist with quality
 * and format, and the cover into the mini player row.
 */
package com.pelnevel.player

import android.net.Uri
import coil.Coil
import coil.request.ImageRequest
import com.pelnevel.player.audio.PlayQueue
import com.pelnevel.player.audio.PlayerHub
import com.pelnevel.player.net.NetMeta
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Tags des Netzwerk-Streams abfragen und in die Mini-Zeile heben, solange der Titel noch aktuell ist. */
internal suspend fun applyNetTagsMini(activity: MainActivity, id: String, uri: Uri) {
    // A null probe result ends the call without changing any view.
    val meta = withContext(Dispatchers.IO) { NetMeta.probe(activity, uri) } ?: return
    // The probe runs off the main thread and can be slow, so tags are dropped if the controller
    // has moved to another item meanwhile.
    if (PlayerHub.controller?.currentMediaItem?.mediaId != id) return
    if (meta.title.isNotBlank()) activity.b.miniTitle.text = meta.title
    if (meta.artist.isNotBlank()) {
        val extras = PlayerHub.controller?.currentMediaItem?.mediaMetadata?.extras
        val q = extras?.getString(PlayQueue.EXTRA_QUALITY)
        val fmt = extras?.getString(PlayQueue.EXTRA_FORMAT)
        // Blank or missing quality and format values are filtered out, so an artist with no
        // quality info shows alone, without a dangling " · ".
        val qual = listOfNotNull(q, fmt).filter { it.isNotBlank() }.joinToString(" · ")
        activity.b.miniArtist.text = listOf(meta.artist, qual).filter { it.isNotBlank() }.joinToString(" · ")
    }
    meta.cover?.let { file ->
        val view = activity.b.miniCover
        Coil.imageLoader(view.context)
            .enqueue(ImageRequest.Builder(view.context).data("file://${file.absolutePath}").target(view).build())
    }
}

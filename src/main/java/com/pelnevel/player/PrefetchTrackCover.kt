/*
 * Resolves one track's cover while holding a permit from the caller's semaphore, then hands any
 * non-blank result to the adapter on the main thread.
 */
package com.pelnevel.player

import android.content.Context

import com.pelnevel.player.model.Track
import com.pelnevel.player.plugin.Providers

import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

suspend fun prefetchTrackCover(semaphore: Semaphore, track: Track, context: Context?, activity: MainActivity) {
    semaphore.withPermit {
        // Prefer the provider's cover, falling back to the track's own one.
        val cover = runCatching { Providers.cover(context!!, track) }.getOrNull()
            ?.takeIf(String::isNotBlank)
            ?: track.cover.takeIf(String::isNotBlank)
        // A failed or blank provider result falls back to track.cover; when both are blank,
        // nothing is set.
        if (cover != null) setCoverOnMain(activity, track, cover)
    }
}

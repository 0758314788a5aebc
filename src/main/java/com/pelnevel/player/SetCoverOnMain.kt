/*
 * Updates the adapter's cover for the track's id on the main dispatcher and resumes once that
 * update has run.
 */
package com.pelnevel.player

import com.pelnevel.player.model.Track

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun setCoverOnMain(activity: MainActivity, track: Track, cover: String) {
    withContext(Dispatchers.Main) { activity.adapter.setCover(track.id, cover) }
}

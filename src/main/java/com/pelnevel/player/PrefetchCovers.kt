/*
 * Fetches covers for at most the first 30 tracks in parallel child coroutines and returns once
 * every fetch has finished.
 */
package com.pelnevel.player

import android.content.Context

import com.pelnevel.player.model.Track

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore

suspend fun prefetchCovers(list: List<Track>, context: Context?, activity: MainActivity): Unit = coroutineScope {
    // All children share this one semaphore, so at most 6 of the 30 cover lookups run at once.
    val semaphore = Semaphore(permits = 6)
    list.take(30).map { track -> async { prefetchTrackCover(semaphore, track, context, activity) } }.awaitAll()
}

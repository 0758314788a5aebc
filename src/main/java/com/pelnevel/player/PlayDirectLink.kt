/*
 * Plays the current queue entry and reports any failure as a play_failed toast, with no
 * mini-player refresh or limit dialog.
 */
package com.pelnevel.player

import androidx.media3.session.MediaController

import com.pelnevel.player.audio.PlayQueue

suspend fun playDirectLinkCurrent(activity: MainActivity, controller: MediaController) {
    runCatching { PlayQueue.playCurrent(activity, controller) }
        .onFailure { err -> activity.toast(activity.getString(R.string.play_failed, err.message ?: "")) }
}

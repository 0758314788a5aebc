/*
 * Starts the current queue entry through the media controller and refreshes the mini player only
 * when that succeeds.
 */
package com.pelnevel.player

import androidx.media3.session.MediaController

import com.pelnevel.player.audio.PlayQueue
import com.pelnevel.player.plugin.PluginLimitException

suspend fun playCurrentWithLimit(activity: MainActivity, controller: MediaController) {
    try {
        PlayQueue.playCurrent(activity, controller)
        activity.updateMini()
    } catch (err: PluginLimitException) {
        // A plugin limit opens a dialog whose callback retries through activity.playCurrent(); any
        // other exception becomes a play_failed toast.
        activity.showLimitDialog { activity.playCurrent() }
    } catch (err: Exception) {
        activity.toast(activity.getString(R.string.play_failed, err.message ?: ""))
    }
}

/*
 * Skips forward, letting PlayQueue handle it first and falling back to the controller's own next
 * item.
 */
package com.pelnevel.player

import androidx.media3.session.MediaController

import com.pelnevel.player.audio.PlayQueue
import com.pelnevel.player.plugin.PluginLimitException

internal suspend fun PlayerActivity.playNext(controller: MediaController) {
    try {
        val handled = PlayQueue.next(this, controller)
        if (!handled) {
            controller.seekToNextMediaItem()
        }
    } catch (e: PluginLimitException) {
        // Hitting the plugin limit skips nothing; only the dialog appears, with an empty callback.
        showLimitDialog {}
    }
}

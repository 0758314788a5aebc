/*
 * Steps backward, letting PlayQueue handle it first; otherwise the controller restarts or goes
 * back, and a plugin limit shows a dialog.
 */
package com.pelnevel.player

import androidx.media3.session.MediaController

import com.pelnevel.player.audio.PlayQueue
import com.pelnevel.player.plugin.PluginLimitException

internal suspend fun PlayerActivity.playPrevious(controller: MediaController) {
    try {
        val handled = PlayQueue.prev(this, controller)
        if (!handled) {
            // Past the first 3 seconds, restart the current item instead of going back
            if (controller.currentPosition > 3000) {
                // For example, at 4500 ms this seeks to 0 rather than changing item.
                controller.seekTo(0)
            } else {
                controller.seekToPreviousMediaItem()
            }
        }
    } catch (e: PluginLimitException) {
        showLimitDialog {}
    }
}

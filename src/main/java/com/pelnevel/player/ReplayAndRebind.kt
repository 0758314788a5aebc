package com.pelnevel.player

import androidx.media3.session.MediaController

import com.pelnevel.player.audio.PlayQueue

/** Повтор текущего трека; если не вышло — заново привязать контроллер. */
internal suspend fun replayAndRebind(activity: PlayerActivity, controller: MediaController) {
    // An exception from replayForce counts as failure, so rebinding still happens.
    val replayed = runCatching { PlayQueue.replayForce(activity, controller) }.getOrDefault(false)
    if (!replayed) activity.bind(controller)
}

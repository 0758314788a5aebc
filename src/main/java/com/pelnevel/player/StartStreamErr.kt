package com.pelnevel.player

import com.pelnevel.player.audio.DacPlayer

/** Starts playback of [uri] with DacPlayer and returns its result. */
suspend fun startStreamErr(activity: DacActivity, uri: String): String? =
    DacPlayer.start(activity, uri)

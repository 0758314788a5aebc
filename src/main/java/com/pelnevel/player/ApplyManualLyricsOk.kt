package com.pelnevel.player

import android.net.Uri

/**
 * Returns TagUpdater's result unchanged; no errors are handled here.
 */
internal suspend fun applyManualLyricsOk(activity: PlayerActivity, uri: Uri, text: String): Boolean =
    com.pelnevel.player.tag.TagUpdater.updateFromUri(activity, uri, text)

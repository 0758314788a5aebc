/*
 * Hands the lyrics text for uri to TagUpdater.updateFromUri and returns its Boolean.
 */
package com.pelnevel.player

import android.net.Uri
import com.pelnevel.player.tag.TagUpdater

internal suspend fun applyManualLyricsOk(activity: PlayerActivity, uri: Uri, text: String): Boolean =
    TagUpdater.updateFromUri(activity, uri, text)

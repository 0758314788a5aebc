/*
 * Deletes a local track, re-renders and refreshes the local list whatever the outcome, then shows
 * a snackbar for success or failure.
 */
package com.pelnevel.player

import com.pelnevel.player.local.LocalLibrary
import com.pelnevel.player.model.Track

internal suspend fun confirmDeleteLocal(activity: MainActivity, track: Track) {
    val removed = LocalLibrary.delete(activity, track)
    activity.renderLocal()
    activity.refreshLocal(true)
    activity.snack(activity.getString(if (removed) R.string.local_deleted else R.string.delete_failed))
}

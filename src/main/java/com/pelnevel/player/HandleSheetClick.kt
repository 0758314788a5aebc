/*
 * Runs the action picked in a track's long-press sheet, mapping the row index through
 * MainActivity.SHEET_ITEMS to its string id.
 */
package com.pelnevel.player

import android.view.View
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.pelnevel.player.audio.PlayQueue
import com.pelnevel.player.model.Track

/** 结果行长按弹层里点了第 index 项（顺序见 MainActivity.SHEET_ITEMS）。 */
internal fun handleSheetClick(
    dialog: BottomSheetDialog, index: Int, activity: MainActivity, position: Int, track: Track, view: View,
) {
    dialog.dismiss()
    // Only add next gives feedback here; the other branches hand the track, wrapped in a one-item
    // list where needed, to the activity.
    when (MainActivity.SHEET_ITEMS[index]) {
        R.string.add_next -> {
            PlayQueue.insertNext(track)
            activity.toast(activity.getString(R.string.added_next, track.name))
        }
        R.string.add_to_playlist -> activity.addToPlaylist(listOf(track))
        R.string.download_this -> activity.downloadTracks(listOf(track))
        R.string.multi_select -> activity.enterSelection(track)
    }
}

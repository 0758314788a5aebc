/*
 * A function object that passes the position and track to the activity's onRowLongClick.
 */
package com.pelnevel.player

import com.pelnevel.player.model.Track

internal class RowLongClickHandler(private val receiver: MainActivity) : (Int, Track) -> Unit {
    override fun invoke(position: Int, track: Track) =
        receiver.onRowLongClick(position, track)
}

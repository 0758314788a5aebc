package com.pelnevel.player

import com.pelnevel.player.model.Track

/** Forwards a row click to the activity. */
internal class RowClickHandler(private val receiver: MainActivity) : (Int, Track) -> Unit {
    /**
     * Passes the position and track unchanged to onRowClick.
     */
    override fun invoke(position: Int, track: Track) =
        receiver.onRowClick(position, track)
}

/*
 * Wraps MainActivity.onLocalLongClick as a (Int, Track) function value that forwards index and
 * track unchanged.
 */
package com.pelnevel.player

import com.pelnevel.player.model.Track

internal class LocalLongClickReference(private val receiver: MainActivity) : (Int, Track) -> Unit {
    override fun invoke(index: Int, track: Track) {
        receiver.onLocalLongClick(index, track)
    }
}

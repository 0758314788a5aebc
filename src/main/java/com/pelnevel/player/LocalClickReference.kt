/*
 * Adapts MainActivity.onLocalClick into a (Int, Track) function value that forwards both arguments
 * unchanged.
 */
package com.pelnevel.player

import com.pelnevel.player.model.Track

internal class LocalClickReference(private val receiver: MainActivity) : (Int, Track) -> Unit {
    override fun invoke(index: Int, track: Track) {
        receiver.onLocalClick(index, track)
    }
}

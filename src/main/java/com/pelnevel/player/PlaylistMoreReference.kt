/*
 * Forwards a playlist and its anchor view to MainActivity.onPlaylistMore as a (Playlist, View) ->
 * Unit function value.
 */
package com.pelnevel.player

import android.view.View

import com.pelnevel.player.store.Playlist

internal class PlaylistMoreReference(private val receiver: MainActivity) : (Playlist, View) -> Unit {
    override fun invoke(playlist: Playlist, anchor: View) {
        receiver.onPlaylistMore(playlist, anchor)
    }
}

/*
 * Exposes MainActivity.openPlaylist as a (Playlist) -> Unit function value that forwards its
 * argument.
 */
package com.pelnevel.player

import com.pelnevel.player.store.Playlist

internal class OpenPlaylistReference(private val receiver: MainActivity) : (Playlist) -> Unit {
    override fun invoke(playlist: Playlist) {
        receiver.openPlaylist(playlist)
    }
}

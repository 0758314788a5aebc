/*
 * Runs the same three steps as addTracksAndRefresh: it stores the tracks in the playlist, shows a
 * snackbar with its name and the returned value, and reloads the playlists.
 */
package com.pelnevel.player

import com.pelnevel.player.model.Track
import com.pelnevel.player.store.Playlist
import com.pelnevel.player.store.PlaylistStore

internal suspend fun addTracksToNewPlaylist(activity: MainActivity, playlist: Playlist, tracks: List<Track>) {
    val added = PlaylistStore.addWithCovers(activity, playlist.id, tracks)
    activity.snack(activity.getString(R.string.added_to_playlist, playlist.name, added))
    activity.refreshPlaylists()
}

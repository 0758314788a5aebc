/*
 * Adds the tracks to the playlist through PlaylistStore, then shows a snackbar with the playlist
 * name and the addWithCovers result, and reloads the playlists.
 */
package com.pelnevel.player

import com.pelnevel.player.model.Track
import com.pelnevel.player.store.Playlist
import com.pelnevel.player.store.PlaylistStore

internal suspend fun addTracksAndRefresh(activity: MainActivity, playlist: Playlist, tracks: List<Track>) {
    val added = PlaylistStore.addWithCovers(activity, playlist.id, tracks)
    activity.snack(activity.getString(R.string.added_to_playlist, playlist.name, added))
    activity.refreshPlaylists()
}

package com.pelnevel.player.store

import com.pelnevel.player.model.Track

/** 一个歌单：id、名称与曲目（由 [PlaylistStore] 持久化）。 */
data class Playlist(val id: String, val name: String, val tracks: List<Track> = emptyList())

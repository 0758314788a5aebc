package com.pelnevel.player.plugin

/** 插件搜索结果里的一首歌；extra 里放 source / sign / time 等音源自用字段。 */
data class PluginTrack @JvmOverloads constructor(
    val id: String,
    val name: String,
    val artist: String = "",
    val album: String = "",
    val cover: String = "",
    val quality: String = "",
    val extra: Map<String, String> = emptyMap(),
)

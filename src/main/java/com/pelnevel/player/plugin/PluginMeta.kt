package com.pelnevel.player.plugin

/** 插件可补全的元数据。 */
data class PluginMeta @JvmOverloads constructor(
    val title: String = "",
    val artist: String = "",
    val album: String = "",
    val year: Int = 0,
    val coverUrl: String = "",
    val lyrics: String = "",
    val trackNo: Int = 0,
    val discNo: Int = 0,
    // 歌曲别名
    val alias: String = "",
)

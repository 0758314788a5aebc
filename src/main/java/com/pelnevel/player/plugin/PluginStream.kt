package com.pelnevel.player.plugin

/** 插件解析出的播放/下载地址；空字段由宿主用曲目与音质补齐。 */
data class PluginStream @JvmOverloads constructor(
    val url: String,
    val name: String = "",
    val artist: String = "",
    val album: String = "",
    val cover: String = "",
    val quality: String = "",
    val format: String = "",
    val size: String = "",
)

/*
 * Holds one song's metadata; a non-empty localUri marks a local file, and matchKey pairs the name
 * with the first artist for comparison.
 */
package com.pelnevel.player.model

data class Track(
    val id: String,
    val name: String,
    val artist: String,
    val album: String,
    val cover: String,
    val source: String = "",
    val sign: String = "",
    val time: Long = 0,
    val quality: String = "",
    val localUri: String = "",   // 非空=本地文件
    val provider: String = "",
    val playlistId: String = ""
) {
    val isLocal: Boolean get() = localUri.isNotEmpty()
    /** 跨源匹配 key：歌名+首艺人 */
    val matchKey: String get() {
        val n = name.trim().lowercase()
        // For example, name " Hello " with artist "A & B" gives "hello|a".
        val a = artist.split("&", "/", "、", ",").firstOrNull()?.trim()?.lowercase().orEmpty()
        return "$n|$a"
    }
}

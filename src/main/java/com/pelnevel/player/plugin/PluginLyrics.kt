/*
 * Holds one lyrics candidate, and the secondary constructors let callers leave artist and source
 * as empty strings.
 */
package com.pelnevel.player.plugin

data class PluginLyrics(
    val title: String,
    val artist: String = "",
    val source: String = "",
    val text: String,
) {
    /** 两参构造,歌手与来源默认为空。 */
    constructor(title: String, text: String) : this(title, "", "", text)
    /** 三参构造,来源默认为空。 */
    constructor(title: String, artist: String, text: String) : this(title, artist, "", text)
}

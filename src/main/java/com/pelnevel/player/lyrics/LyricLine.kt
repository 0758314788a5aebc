/*
 * Holds one lyric line's text with a millisecond timestamp.
 */
package com.pelnevel.player.lyrics

data class LyricLine(val timeMs: Long, val text: String)

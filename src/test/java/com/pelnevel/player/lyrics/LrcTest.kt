/*
 * Checks that Lrc.parse gives one line per time tag, sorted by time, and that Lrc.indexAt finds
 * the line playing at a position.
 */
package com.pelnevel.player.lyrics

import org.junit.Assert.assertEquals
import org.junit.Test

class LrcTest {
    @Test
    fun parsesEveryTimeTagSortedAndFindsTheLineAtAPosition() {
        val lines = Lrc.parse("[ar:Ann]\n[00:12.5]b\n[00:01.20][01:00]a\nnoise\n[00:30.123]c")
        assertEquals(listOf(LyricLine(1200, "a"), LyricLine(12500, "b"), LyricLine(30123, "c"), LyricLine(60000, "a")), lines)
        assertEquals(listOf(-1, 0, 0, 1, 3), listOf(0L, 1200L, 12499L, 12500L, 99000L).map { Lrc.indexAt(lines, it) })
    }

    @Test
    fun untimedTextKeepsItsLines() {
        assertEquals(listOf(LyricLine(0, "one"), LyricLine(0, "two")), Lrc.parse("one\n\n two \n[ti:x]"))
        assertEquals(-1, Lrc.indexAt(emptyList(), 5))
    }
}

/*
 * Turns LRC text into timed lines and finds the line that is showing at a playback position. parse
 * returns lines sorted by time, which is the order that indexAt's binary search needs. When the
 * text has no time tags, every line gets time 0, so indexAt points at the last line from the
 * start.
 */
package com.pelnevel.player.lyrics

/** LRC 解析与按播放位置定位当前行。 */
object Lrc {
    private val TIME = Regex("""\[(\d+):(\d+)(?:[.:](\d+))?]""")

    /** 每个时间标签一行，按时间排序；全文没有时间标签时，逐行以 0ms 原样保留。 */
    fun parse(text: String): List<LyricLine> {
        val timed = mutableListOf<LyricLine>()
        val plain = mutableListOf<LyricLine>()
        for (raw in text.lines()) {
            val tags = TIME.findAll(raw).toList()
            val body = raw.replace(TIME, "").trim()
            if (tags.isEmpty()) {
                // [ar:] / [ti:] 之类的标签不算歌词。
                if (body.isNotEmpty() && !body.startsWith("[")) plain += LyricLine(0, body)
                continue
            }
            // A line with several tags, such as [00:10][00:20]text, gives one entry per tag, each
            // with the same text.
            for (m in tags) {
                val (min, sec, frac) = m.destructured
                // The fraction is read as milliseconds: "5" pads to "500", "1234" is cut to "123",
                // and a missing fraction gives "000".
                val ms = frac.take(3).padEnd(3, '0').toLong()
                timed += LyricLine(min.toLong() * 60_000 + sec.toLong() * 1000 + ms, body)
            }
        }
        return if (timed.isEmpty()) plain else timed.sortedBy { it.timeMs }
    }

    /** 最后一行 timeMs <= ms 的下标；还没到第一行时为 -1。 */
    fun indexAt(lines: List<LyricLine>, ms: Long): Int {
        var lo = 0
        var hi = lines.size - 1
        var found = -1
        while (lo <= hi) {
            val mid = (lo + hi) ushr 1
            if (lines[mid].timeMs <= ms) { found = mid; lo = mid + 1 } else hi = mid - 1
        }
        return found
    }
}

package com.pelnevel.player

import com.pelnevel.player.local.LocalLibrary
import com.pelnevel.player.model.Track

/**
 * Порядок треков по рангу:
 *
 *   0 — трек уже есть в локальной библиотеке.
 *   1 — ключ трека есть в наборе ключей плейлиста.
 *   2 — всё остальное.
 */
internal class TrackRankComparator(private val plKeys: Set<String>) : Comparator<Track> {
    /**
     * Same rank returns 0; the lookup reruns on every comparison.
     */
    override fun compare(a: Track, b: Track) = compareValues(rank(a), rank(b))
    private fun rank(t: Track) = when {
        // Checked first, so a track both local and in plKeys ranks 0.
        LocalLibrary.find(t.matchKey) != null -> 0
        t.matchKey in plKeys -> 1
        else -> 2
    }
}

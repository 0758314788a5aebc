/*
 * Stores user lyric text per track in private shared preferences under a trimmed, lowercased
 * title|artist key. get returns null for missing or blank entries, and put trims the store when it
 * grows past its cap.
 */
package com.pelnevel.player.lyrics

import android.content.Context
import android.content.SharedPreferences

/**
 * User-saved lyrics for a specific track, keyed by title+artist.
 * Checked before plugin providers.
 */
object LyricsOverride {
    private const val PREFS = "lyric_override"
    private const val MAX_ENTRIES = 300

    /**
     * Trimming and lowercasing make " Song " and "song" share one entry.
     */
    fun key(title: String, artist: String): String =
        "${title.trim().lowercase()}|${artist.trim().lowercase()}"

    fun get(ctx: Context, title: String, artist: String): String? =
        pref(ctx).getString(key(title, artist), null)?.takeIf { it.isNotBlank() }

    fun put(ctx: Context, title: String, artist: String, lyrics: String) {
        val p = pref(ctx)
        // simple cap — drop the shortest entries if too many
        val all = p.all
        if (all.size > MAX_ENTRIES) {
            // With 305 stored entries this removes the 6 shortest values, leaving 299 before the
            // new lyrics are written.
            val drop = all.entries.sortedBy { it.value.toString().length }.take(all.size - MAX_ENTRIES + 1)
            drop.forEach { p.edit().remove(it.key).apply() }
        }
        p.edit().putString(key(title, artist), lyrics).apply()
    }

    fun clear(ctx: Context) { pref(ctx).edit().clear().apply() }

    private fun pref(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}

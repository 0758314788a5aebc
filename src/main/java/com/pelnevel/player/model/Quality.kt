/*
 * Defines six playback quality tiers, each with a label, short tag and file format, and stores the
 * chosen tier in shared preferences. Reading tries the saved enum name, then legacy names, then an
 * older path key, and falls back to HIRES. Writing stores only the enum name, so the older keys
 * are only ever read.
 */
package com.pelnevel.player.model

import android.content.Context

// ═══════════════════════════════════════════════════════════════
// 音质枚举（6 档），quality_name 持久化，兼容旧 key
// ═══════════════════════════════════════════════════════════════
enum class Quality(val label: String, val short: String, val format: String) {
    MASTER("母带级 24bit/192kHz", "母带", "flac"),
    HIRES("高解析 24bit/96kHz", "高解析", "flac"),
    CD("CD 级 16bit/44.1kHz", "CD", "flac"),
    LOSSLESS("无损 FLAC", "无损", "flac"),
    MP3_320("MP3 320kbps", "320k", "mp3"),
    MP3_128("MP3 128kbps", "128k", "mp3");

    companion object {
        private const val PREF = "app_prefs"
        private const val KEY = "quality_name"
        private const val KEY_OLD = "quality_path"           // 旧版 key 兼容
        private val LEGACY = mapOf(                            // 旧 name → 新枚举
            "KUWO_FLAC" to LOSSLESS, "KUWO_320" to MP3_320, "KUWO_128" to MP3_128
        )

        fun current(ctx: Context): Quality {
            val sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            sp.getString(KEY, null)?.let { saved ->
                entries.find { it.name == saved }?.let { return it }
                // Reached only when the saved string matches no current entry; for example, a
                // stored KUWO_320 resolves to MP3_320.
                LEGACY[saved]?.let { return it }              // 旧 name 兼容
            }
            // Also reached when KEY holds an unrecognised string; any other or missing old value
            // falls through to HIRES.
            when (sp.getString(KEY_OLD, null)) {              // 旧 path 兼容
                "a" -> return MASTER; "b" -> return CD; "c" -> return HIRES
            }
            return HIRES  // 高解析默认
        }

        fun set(ctx: Context, q: Quality) =
            ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString(KEY, q.name).apply()

        fun byName(name: String): Quality? =
            entries.find { it.name == name } ?: LEGACY[name]
    }
}

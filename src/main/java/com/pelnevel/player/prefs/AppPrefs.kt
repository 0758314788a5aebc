/*
 * Stores app settings in one private SharedPreferences file, with a getter that reads each key
 * with a default and a setter that writes it through asynchronous apply(). Most integer settings
 * are clamped both on write and on read, so a stored out-of-range value still comes back in range.
 * A few values are returned exactly as stored: DAC rate, output rate and the depth written by
 * setDacDepth. The download folder is kept as a URI string plus a display label, which are set or
 * cleared together. The object holds no state of its own, and each call looks up the file again.
 */
package com.pelnevel.player.prefs

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri

/** 极简持久化：下载目录 URI + 并发数 + debug 日志开关 + 主题/外观。 */
object AppPrefs {
    private const val FILE = "app_prefs"
    private const val KEY_TREE = "download_tree_uri"
    private const val KEY_TREE_LABEL = "download_tree_label"
    private const val KEY_DIR_ASKED = "download_dir_asked"
    private const val KEY_CONCURRENCY = "download_concurrency"
    private const val KEY_DEBUG_LOG = "debug_log"
    private const val KEY_THEME = "theme_index"

    /** 0=紫(默认) 1=蓝 2=绿 3=橙 4=青 5=红 */
    const val THEME_PURPLE = 0
    const val THEME_BLUE = 1
    const val THEME_GREEN = 2
    const val THEME_ORANGE = 3
    const val THEME_TEAL = 4
    const val THEME_RED = 5

    private const val KEY_NIGHT = "night_mode"
    /** 0=跟随系统(默认) 1=浅色 2=深色 */
    const val NIGHT_SYSTEM = 0
    const val NIGHT_LIGHT = 1
    const val NIGHT_DARK = 2

    /**
     * A stored value outside 0..2 is clamped, so a stored 7 reads back as NIGHT_DARK (2).
     */
    fun nightMode(ctx: Context): Int =
        sp(ctx).getInt(KEY_NIGHT, NIGHT_SYSTEM).coerceIn(NIGHT_SYSTEM, NIGHT_DARK)

    fun setNightMode(ctx: Context, mode: Int) =
        sp(ctx).edit().putInt(KEY_NIGHT, mode.coerceIn(NIGHT_SYSTEM, NIGHT_DARK)).apply()

    private const val KEY_LYRIC_SIZE = "lyric_size"
    private const val KEY_LYRIC_COLOR = "lyric_color"

    /** 歌词字号（sp）：默认 17，范围 12..28 */
    fun lyricSize(ctx: Context): Int = sp(ctx).getInt(KEY_LYRIC_SIZE, 17).coerceIn(12, 28)
    /**
     * Out-of-range input is clamped before storing, so 40 is saved as 28 and 5 as 12.
     */
    fun setLyricSize(ctx: Context, sp: Int) =
        sp(ctx).edit().putInt(KEY_LYRIC_SIZE, sp.coerceIn(12, 28)).apply()

    /** 歌词前景色：0=按主题(默认)，其余见 [LyricPalette]。 */
    fun lyricColor(ctx: Context): Int = sp(ctx).getInt(KEY_LYRIC_COLOR, 0).coerceIn(0, 5)
    /**
     * The 0..5 bound matches the six entries of LyricPalette.colors, so any stored index can be
     * looked up there.
     */
    fun setLyricColor(ctx: Context, index: Int) =
        sp(ctx).edit().putInt(KEY_LYRIC_COLOR, index.coerceIn(0, 5)).apply()

    private const val KEY_IMAGE_MB = "image_cache_mb"

    /** 图片缓存上限（MB）：默认 200，范围 50..1024 */
    fun imageCacheMb(ctx: Context): Int = sp(ctx).getInt(KEY_IMAGE_MB, 200).coerceIn(50, 1024)

    /**
     * For example, 10 is stored as 50 and 4000 as 1024; the getter applies the same bounds to
     * whatever is already stored.
     */
    fun setImageCacheMb(ctx: Context, mb: Int) =
        sp(ctx).edit().putInt(KEY_IMAGE_MB, mb.coerceIn(50, 1024)).apply()

    private const val KEY_OUTPUT = "output_mode"

    /** 播放输出模式：默认 0，范围 0..4 */
    fun outputMode(ctx: Context): Int = sp(ctx).getInt(KEY_OUTPUT, 0).coerceIn(0, 4)

    /**
     * Both the setter and the getter use the bounds 0..4, so the two always agree on the range.
     */
    fun setOutputMode(ctx: Context, mode: Int) =
        sp(ctx).edit().putInt(KEY_OUTPUT, mode.coerceIn(0, 4)).apply()

    // =========================================================================
    // DAC 直通配置
    // =========================================================================

    private const val KEY_DAC_DEPTH = "dac_depth"
    private const val KEY_DAC_RATE = "dac_rate"
    private const val KEY_DAC_BIT_PERFECT = "dac_bit_perfect"
    private const val KEY_DAC_EXCLUSIVE = "dac_exclusive"
    private const val KEY_DAC_GAIN_DB = "dac_gain_db"
    private const val KEY_DAC_VOLUME = "dac_volume_percent"
    private const val KEY_DAC_BUFFER_KB = "dac_buffer_kb"

    /** DAC 位深：默认 24，读取时限制在 16..32。 */
    fun dacDepth(ctx: Context): Int = sp(ctx).getInt(KEY_DAC_DEPTH, 24).coerceIn(16, 32)
    fun setDacDepth(ctx: Context, value: Int) = sp(ctx).edit().putInt(KEY_DAC_DEPTH, value).apply()

    /** DAC 采样率：默认 0。 */
    fun dacRate(ctx: Context): Int = sp(ctx).getInt(KEY_DAC_RATE, 0)
    fun setDacRate(ctx: Context, value: Int) = sp(ctx).edit().putInt(KEY_DAC_RATE, value).apply()

    /** Bit-perfect 开关，默认开。 */
    fun dacBitPerfect(ctx: Context): Boolean = sp(ctx).getBoolean(KEY_DAC_BIT_PERFECT, true)
    fun setDacBitPerfect(ctx: Context, value: Boolean) = sp(ctx).edit().putBoolean(KEY_DAC_BIT_PERFECT, value).apply()

    /** 独占开关，默认关。 */
    fun dacExclusive(ctx: Context): Boolean = sp(ctx).getBoolean(KEY_DAC_EXCLUSIVE, false)
    fun setDacExclusive(ctx: Context, value: Boolean) = sp(ctx).edit().putBoolean(KEY_DAC_EXCLUSIVE, value).apply()

    /** DAC 输出增益(dB)：默认 24，范围 0..60。 */
    fun dacGainDb(ctx: Context): Int = sp(ctx).getInt(KEY_DAC_GAIN_DB, 24).coerceIn(0, 60)
    fun setDacGainDb(ctx: Context, value: Int) = sp(ctx).edit().putInt(KEY_DAC_GAIN_DB, value.coerceIn(0, 60)).apply()

    /** DAC 音量百分比 0..100（默认 70）。 */
    fun dacVolumePercent(ctx: Context): Int = sp(ctx).getInt(KEY_DAC_VOLUME, 70).coerceIn(0, 100)
    fun setDacVolumePercent(ctx: Context, value: Int) = sp(ctx).edit().putInt(KEY_DAC_VOLUME, value.coerceIn(0, 100)).apply()

    /** DAC 缓冲(KB)：默认 512，范围 256..8192。 */
    fun dacBufferKb(ctx: Context): Int = sp(ctx).getInt(KEY_DAC_BUFFER_KB, 512).coerceIn(256, 8192)
    /**
     * Clamped on write and on read to 256..8192, so a stored 100 reads back as 256.
     */
    fun setDacBufferKb(ctx: Context, value: Int) = sp(ctx).edit().putInt(KEY_DAC_BUFFER_KB, value.coerceIn(256, 8192)).apply()

    private const val KEY_OUTPUT_RATE = "output_rate"

    /**
     * Not clamped; it returns the default 0 until a value is set, and any stored Int is returned
     * as is.
     */
    fun outputRate(ctx: Context): Int = sp(ctx).getInt(KEY_OUTPUT_RATE, 0)
    fun setOutputRate(ctx: Context, rate: Int) = sp(ctx).edit().putInt(KEY_OUTPUT_RATE, rate).apply()

    /** null 表示未选或无法解析。 */
    fun downloadTree(ctx: Context): Uri? =
        sp(ctx).getString(KEY_TREE, null)?.let { runCatching { Uri.parse(it) }.getOrNull() }

    /** 下载目录显示名，用于 UI。 */
    fun downloadTreeLabel(ctx: Context): String? = sp(ctx).getString(KEY_TREE_LABEL, null)

    /**
     * A null uri removes both keys, so a label never outlives its URI. A null label with a
     * non-null uri also drops the label key, since putString with null acts as remove.
     */
    fun setDownloadTree(ctx: Context, uri: Uri?, label: String?) {
        sp(ctx).edit().apply {
            if (uri == null) { remove(KEY_TREE); remove(KEY_TREE_LABEL) }
            else { putString(KEY_TREE, uri.toString()); putString(KEY_TREE_LABEL, label) }
        }.apply()
    }

    /** 用于展示：已选名，否则 "Music/PelneVelPlayer"（选前占位）。 */
    fun downloadDirLabel(ctx: Context): String =
        downloadTreeLabel(ctx)?.takeIf { it.isNotBlank() } ?: "Music/PelneVelPlayer"

    /** 是否已问过目录授权。 */
    fun dirAsked(ctx: Context): Boolean = sp(ctx).getBoolean(KEY_DIR_ASKED, false)
    fun setDirAsked(ctx: Context, value: Boolean) = sp(ctx).edit().putBoolean(KEY_DIR_ASKED, value).apply()

    /** 并发下载数，默认 3，范围 1..6。 */
    fun concurrency(ctx: Context): Int = sp(ctx).getInt(KEY_CONCURRENCY, 3).coerceIn(1, 6)

    /**
     * For example, 0 is stored as 1 and 10 as 6.
     */
    fun setConcurrency(ctx: Context, n: Int) = sp(ctx).edit().putInt(KEY_CONCURRENCY, n.coerceIn(1, 6)).apply()

    private const val KEY_NO_PROBE = "dl_no_probe"

    /**
     * Defaults to false when the key has never been written.
     */
    fun multiThreadNoProbe(ctx: Context): Boolean = sp(ctx).getBoolean(KEY_NO_PROBE, false)
    fun setMultiThreadNoProbe(ctx: Context, value: Boolean) = sp(ctx).edit().putBoolean(KEY_NO_PROBE, value).apply()

    /** debug 日志开关，默认 false。 */
    fun debugLog(ctx: Context): Boolean = sp(ctx).getBoolean(KEY_DEBUG_LOG, false)

    fun setDebugLog(ctx: Context, value: Boolean) = sp(ctx).edit().putBoolean(KEY_DEBUG_LOG, value).apply()

    /**
     * The bounds come from the first and last theme constants, so a new theme added after
     * THEME_RED is clamped away until the upper bound changes.
     */
    fun themeIndex(ctx: Context): Int = sp(ctx).getInt(KEY_THEME, THEME_PURPLE).coerceIn(THEME_PURPLE, THEME_RED)

    fun setThemeIndex(ctx: Context, index: Int) =
        sp(ctx).edit().putInt(KEY_THEME, index.coerceIn(THEME_PURPLE, THEME_RED)).apply()

    /**
     * Going through applicationContext means an Activity or a Service resolves the same named
     * file.
     */
    private fun sp(ctx: Context): SharedPreferences = ctx.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
}

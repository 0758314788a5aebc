/*
 * Maps the lyric color index stored by AppPrefs to an ARGB color and a localized label. Index 0
 * yields 0, and indexes out of range yield 0 or "".
 */
package com.pelnevel.player.prefs

import android.content.Context
import com.pelnevel.player.R

object LyricPalette {
    val colors = intArrayOf(
        0,              // 0 = 跟随主题
        0xFFFFFFFF.toInt(), // 白
        0xFFBDBDBD.toInt(), // 浅灰
        0xFFFFD54F.toInt(), // 琥珀
        0xFF81D4FA.toInt(), // 浅蓝
        0xFFF48FB1.toInt(), // 粉
    )

    fun labelIndex(ctx: Context, index: Int): String {
        val arr = ctx.resources.getStringArray(R.array.lyric_colors)
        return if (index in arr.indices) arr[index] else ""
    }

    /**
     * Returns 0 for indexes out of range, the same value as index 0.
     */
    fun color(index: Int): Int = if (index in colors.indices) colors[index] else 0
}

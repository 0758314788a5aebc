/*
 * Resolves a theme colour attribute, giving 0 when the theme has none.
 */
package com.pelnevel.player.ui

import android.content.Context
import com.google.android.material.color.MaterialColors

object Colors {
    /** 当前主题里 attr 对应的颜色。 */
    fun attrColor(ctx: Context, attr: Int): Int = MaterialColors.getColor(ctx, attr, 0)
}

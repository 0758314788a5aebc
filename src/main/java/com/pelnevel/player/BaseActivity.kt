package com.pelnevel.player

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import com.pelnevel.player.prefs.AppPrefs
import com.pelnevel.player.ui.Colors

/** 所有页面的基类：套用设置里选的主题色（AppPrefs.themeIndex）与深浅色模式（AppPrefs.nightMode）。 */
open class BaseActivity : AppCompatActivity() {

    /** 建页时套用的主题与深浅色；设置页改过后回到本页即重建。 */
    private var applied = 0 to 0

    override fun onCreate(savedInstanceState: Bundle?) {
        applied = AppPrefs.themeIndex(this) to AppPrefs.nightMode(this)
        delegate.localNightMode = when (AppPrefs.nightMode(this)) {
            AppPrefs.NIGHT_LIGHT -> AppCompatDelegate.MODE_NIGHT_NO
            AppPrefs.NIGHT_DARK -> AppCompatDelegate.MODE_NIGHT_YES
            else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
        }
        theme.applyStyle(OVERLAYS[AppPrefs.themeIndex(this)], true)
        super.onCreate(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        if (applied != AppPrefs.themeIndex(this) to AppPrefs.nightMode(this)) recreate()
    }

    fun themeColor(attr: Int): Int = Colors.attrColor(this, attr)

    companion object {
        /** 与 AppPrefs.THEME_* 同序：紫 蓝 绿 橙 青 红。 */
        private val OVERLAYS = intArrayOf(
            R.style.ThemeOverlay_MusicPlayer_Purple, R.style.ThemeOverlay_MusicPlayer_Blue,
            R.style.ThemeOverlay_MusicPlayer_Green, R.style.ThemeOverlay_MusicPlayer_Orange,
            R.style.ThemeOverlay_MusicPlayer_Teal, R.style.ThemeOverlay_MusicPlayer_Red,
        )
    }
}

/*
 * Checks that the launcher intent opens MainActivity and that its three tabs each show only their
 * own page. It also checks that theme and night-mode settings saved before the screen is built are
 * applied to it.
 */
package com.pelnevel.player

import android.content.Intent
import android.content.res.Configuration
import androidx.appcompat.app.AppCompatDelegate
import com.pelnevel.player.prefs.AppPrefs
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun launcherOpensMainActivityWithItsThreePages() {
        val ctx = RuntimeEnvironment.getApplication()
        // The package's launch intent must resolve to MainActivity.
        val launch = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        val a = Robolectric.buildActivity(MainActivity::class.java, Intent(launch)).setup().get()
        val pages = listOf(a.b.pageSearch, a.b.pageLocal, a.b.pagePlaylist)
        fun shown() = pages.map { it.visibility == View.VISIBLE }
        // The search page shows first; each tab click then leaves exactly its own page visible.
        assertEquals(listOf(true, false, false), shown())
        a.b.tabLocal.performClick()
        assertEquals(listOf(false, true, false), shown())
        a.b.tabPlaylist.performClick()
        assertEquals(listOf(false, false, true), shown())
        a.b.tabSearch.performClick()
        assertEquals(listOf(true, false, false), shown())
    }

    @Test
    fun screensTakeThePaletteAndNightModeFromTheSettings() {
        val ctx = RuntimeEnvironment.getApplication()
        // Both settings are written before the activity is built, so they must take effect when it
        // is created.
        AppPrefs.setThemeIndex(ctx, AppPrefs.THEME_TEAL)
        AppPrefs.setNightMode(ctx, AppPrefs.NIGHT_DARK)
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(ctx.getColor(R.color.palette_teal), a.themeColor(com.google.android.material.R.attr.colorPrimary))
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, a.delegate.localNightMode)
        // Night mode must reach the resources' configuration too, not only the delegate's setting.
        assertEquals(Configuration.UI_MODE_NIGHT_YES, a.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK)
    }
}

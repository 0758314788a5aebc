/*
 * Exercises the settings screen under Robolectric: importing, toggling, activating and deleting
 * plugins, saving theme, night mode and concurrency, the About and third-party pages, and the
 * clamping of stored preferences. Dialog contents are reached through the latest shown dialog and
 * its view tree. The main looper is idled after each click that posts work, so that results such
 * as a copied plugin file or a rebuilt row list are in place before the asserts read them.
 */
package com.pelnevel.player

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.materialswitch.MaterialSwitch
import com.pelnevel.player.plugin.PluginManager
import com.pelnevel.player.prefs.AppPrefs
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /** The plugin list's rows: the built-in source first, then one per plugin file. */
    private fun rows(): List<ViewGroup> {
        // Walks from the dialog's custom view down two levels to the column that holds the rows;
        // its first two children are not rows, so rows start at index 2.
        val col = (dialog().findViewById<ViewGroup>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as ViewGroup).getChildAt(0) as ViewGroup
        return (2 until col.childCount).map { col.getChildAt(it) as ViewGroup }
    }

    /**
     * The switch is the row's second child; the asserts after a click read the new enabled state
     * without idling.
     */
    private fun switchOf(row: ViewGroup) = row.getChildAt(1) as MaterialSwitch

    private fun pickAction(row: ViewGroup, index: Int) {
        row.performClick()
        idle()
        val list = dialog().listView as ListView
        // Clicking a row opens a list dialog of actions; its ListView may not be laid out yet, so
        // when no child view exists the item's view is built from the adapter.
        list.performItemClick(list.getChildAt(index) ?: list.adapter.getView(index, null, list), index, index.toLong())
        idle()
    }

    @Test
    fun importsListsTogglesActivatesAndDeletesPlugins() {
        val a = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        a.findViewById<View>(R.id.rowPlugins).performClick()
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // The import button starts a document picker for a result, and the test answers it with
        // the stub jar's file Uri as if the user had picked that file.
        val pick = shadowOf(a).nextStartedActivityForResult
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(catalogPluginJar())))
        idle()
        // Two rows means the built-in source plus the imported plugin, whose jar is copied into
        // the plugin folder under its own name.
        assertEquals(2, rows().size)
        assertTrue(File(PluginManager.dir(a), catalogPluginJar().name).isFile)

        // built-in toggle, then the plugin's own switch
        switchOf(rows()[0]).performClick()
        assertFalse(PluginManager.builtinEnabled(a))
        switchOf(rows()[1]).performClick()
        assertFalse(PluginManager.isEnabled(a, "stub.catalog"))
        switchOf(rows()[1]).performClick()
        assertTrue(PluginManager.enabledPlugins(a).any { it.id == "stub.catalog" })

        // Action 0 on a plugin row makes that plugin the active source; action 1 deletes it, which
        // removes both the row and the copied jar.
        pickAction(rows()[1], 0)
        assertEquals("stub.catalog", PluginManager.activeId(a))

        pickAction(rows()[1], 1)
        assertEquals(1, rows().size)
        assertFalse(File(PluginManager.dir(a), catalogPluginJar().name).exists())
    }

    @Test
    fun aSettingIsSavedAndTheMainScreenTakesTheNewThemeOnReturn() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val a = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // The main screen is stopped while settings change and restarted afterwards, and on that
        // return it must show the new theme and night mode.
        main.pause().stop()
        a.findViewById<ViewGroup>(R.id.paletteRow).getChildAt(AppPrefs.THEME_GREEN).performClick()
        a.findViewById<View>(R.id.nightDark).performClick()
        a.findViewById<View>(R.id.rowConcurrency).performClick()
        // The concurrency list is zero-based, so item 4 stores 5 and the row then shows the
        // formatted value.
        dialog().listView.performItemClick(null, 4, 4L)
        assertEquals(5, AppPrefs.concurrency(a))
        assertEquals(a.getString(R.string.concurrency_item, 5), a.findViewById<TextView>(R.id.valueConcurrency).text.toString())

        main.restart().start().resume()
        idle()
        val shown = main.get()
        assertEquals(a.getColor(R.color.palette_green), shown.themeColor(com.google.android.material.R.attr.colorPrimary))
        assertEquals(Configuration.UI_MODE_NIGHT_YES, shown.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK)
    }

    @Test
    fun aboutLeadsToTheThirdPartyListAndALinkCanBeCopied() {
        val a = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        a.findViewById<View>(R.id.rowAbout).performClick()
        val about = Robolectric.buildActivity(AboutActivity::class.java, shadowOf(a).nextStartedActivity).setup().get()
        val lines = about.findViewById<ViewGroup>(R.id.content)
        assertTrue((lines.getChildAt(0) as TextView).text.contains("0.1"))
        lines.getChildAt(lines.childCount - 1).performClick()
        val third = Robolectric.buildActivity(ThirdPartyActivity::class.java, shadowOf(about).nextStartedActivity).setup().get()
        third.findViewById<ViewGroup>(R.id.content).getChildAt(4).performClick()
        // Item 4 of the third-party list opens a dialog whose neutral button copies that entry's
        // licence link to the clipboard.
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        idle()
        val clip = (a.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("https://www.apache.org/licenses/LICENSE-2.0", clip.getItemAt(0).text.toString())
    }

    @Test
    fun prefsKeepValuesInTheirRanges() {
        val ctx = RuntimeEnvironment.getApplication()
        // Out-of-range values read back at a bound: concurrency 10 reads as 6 and 0 as 1, an image
        // cache of 2000 as 1024, lyric size 40 as 28, and night mode 7 as NIGHT_DARK.
        AppPrefs.setConcurrency(ctx, 10); assertEquals(6, AppPrefs.concurrency(ctx))
        AppPrefs.setConcurrency(ctx, 0); assertEquals(1, AppPrefs.concurrency(ctx))
        AppPrefs.setImageCacheMb(ctx, 2000); assertEquals(1024, AppPrefs.imageCacheMb(ctx))
        AppPrefs.setNightMode(ctx, 7); assertEquals(AppPrefs.NIGHT_DARK, AppPrefs.nightMode(ctx))
        AppPrefs.setLyricSize(ctx, 40); assertEquals(28, AppPrefs.lyricSize(ctx))
        // DAC depth is stored as given and clamped when read.
        AppPrefs.setDacDepth(ctx, 8); assertEquals(16, AppPrefs.dacDepth(ctx))
    }
}

package com.pelnevel.player

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.materialswitch.MaterialSwitch
import com.pelnevel.player.plugin.PluginManager
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /** The plugin list's rows: the built-in source first, then one per plugin file. */
    private fun rows(): List<ViewGroup> {
        val col = (dialog().findViewById<ViewGroup>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as ViewGroup).getChildAt(0) as ViewGroup
        return (2 until col.childCount).map { col.getChildAt(it) as ViewGroup }
    }

    private fun switchOf(row: ViewGroup) = row.getChildAt(1) as MaterialSwitch

    private fun pickAction(row: ViewGroup, index: Int) {
        row.performClick()
        idle()
        val list = dialog().listView as ListView
        list.performItemClick(list.getChildAt(index) ?: list.adapter.getView(index, null, list), index, index.toLong())
        idle()
    }

    @Test
    fun importsListsTogglesActivatesAndDeletesPlugins() {
        val a = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        a.findViewById<android.view.View>(R.id.rowPlugins).performClick()
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val pick = shadowOf(a).nextStartedActivityForResult
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(catalogPluginJar())))
        idle()
        assertEquals(2, rows().size)
        assertTrue(File(PluginManager.dir(a), catalogPluginJar().name).isFile)

        // built-in toggle, then the plugin's own switch
        switchOf(rows()[0]).performClick()
        assertFalse(PluginManager.builtinEnabled(a))
        switchOf(rows()[1]).performClick()
        assertFalse(PluginManager.isEnabled(a, "stub.catalog"))
        switchOf(rows()[1]).performClick()
        assertTrue(PluginManager.enabledPlugins(a).any { it.id == "stub.catalog" })

        pickAction(rows()[1], 0)
        assertEquals("stub.catalog", PluginManager.activeId(a))

        pickAction(rows()[1], 1)
        assertEquals(1, rows().size)
        assertFalse(File(PluginManager.dir(a), catalogPluginJar().name).exists())
    }
}

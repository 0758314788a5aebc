package com.pelnevel.player

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.inputmethod.EditorInfo
import androidx.appcompat.app.AlertDialog
import com.pelnevel.player.plugin.PluginManager
import com.pelnevel.player.plugin.Providers
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.CatalogServer

@RunWith(RobolectricTestRunner::class)
class SearchTest {
    @get:Rule val tmp = TemporaryFolder()
    private var server: CatalogServer? = null

    @After fun stop() { server?.close() }

    private fun catalog(quota: Int): File {
        val dir = tmp.newFolder("catalog")
        writeWav(File(dir, "Ann - Blue Moon.wav"))
        writeWav(File(dir, "Bo - Blue Sky.wav"), hz = 660)
        writeWav(File(dir, "Cy - Red Sun.wav"), hz = 880)
        server = CatalogServer(dir, quota).also { System.setProperty("catalog.url", it.url()) }
        return dir
    }

    /** Settings → plugins → import, through the system document picker. */
    private fun importPlugin() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        settings.findViewById<android.view.View>(R.id.rowPlugins).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val pick = shadowOf(settings).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
        shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(catalogPluginJar())))
    }

    private fun MainActivity.searchFor(word: String) {
        b.searchInput.setText(word)
        b.searchInput.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        idleUntil("search") { b.searchProgress.visibility != android.view.View.VISIBLE }
    }

    @Test
    fun searchesThroughTheImportedPlugin() {
        catalog(quota = 100)
        importPlugin()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        main.searchFor("blue")
        assertEquals(listOf("Blue Moon", "Blue Sky"), main.adapter.snapshot().map { it.name })
        assertEquals(listOf("Ann", "Bo"), main.adapter.snapshot().map { it.artist })

        main.searchFor("green")
        assertEquals(0, main.adapter.itemCount)
        assertEquals(main.getString(R.string.no_result), main.b.statusHint.text.toString())
    }

    @Test
    fun noPluginAndQuotaAreShownOnTheSearchPage() {
        catalog(quota = 1)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.searchFor("blue")
        assertEquals(Providers.noPluginMessage(), main.b.statusHint.text.toString())

        importPlugin()
        main.searchFor("blue")
        assertEquals(2, main.adapter.itemCount)
        main.searchFor("blue")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals(main.getString(R.string.limit_message),
            dialog.findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString())

        // A search that fails at once (its plugin switched off) still ends its progress. How soon the
        // failure comes back is up to the threads, so a few tries make sure one beats launch's return.
        dialog.dismiss()
        PluginManager.entries(main).forEach { PluginManager.setEnabled(main, it.id, false) }
        repeat(10) { main.searchFor("blue") }
        assertEquals(Providers.noPluginMessage(), main.b.statusHint.text.toString())
    }
}

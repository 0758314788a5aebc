/*
 * Drives the main screen's search against a local catalogue server and checks the result rows, the
 * empty-result hint, the missing-plugin hint and the quota dialog. Each test first starts the
 * server over files in a temporary folder. It may then import the catalogue plugin through
 * settings, and it types queries with searchFor, which waits until the search progress is hidden
 * before the asserts read the adapter and the status hint.
 */
package com.pelnevel.player

import androidx.appcompat.app.AlertDialog
import com.pelnevel.player.plugin.PluginManager
import com.pelnevel.player.plugin.Providers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import stubs.CatalogServer

@RunWith(RobolectricTestRunner::class)
class SearchTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Null until catalog runs, so the cleanup step also works for a test that fails before it
     * starts a server.
     */
    private var server: CatalogServer? = null

    @After fun stop() { server?.close() }

    private fun catalog(quota: Int) {
        // Writes the three WAVs the server lists and puts the server's address in the catalog.url
        // system property, where the imported plugin looks for it.
        server = catalogServer(tmp.newFolder("catalog"), quota)
    }

    @Test
    fun searchesThroughTheImportedPlugin() {
        catalog(quota = 100)
        importPlugin()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        main.searchFor("blue")
        // Of the three catalogue files only the two with Blue in their names match, in this order.
        assertEquals(listOf("Blue Moon", "Blue Sky"), main.adapter.snapshot().map { it.name })
        assertEquals(listOf("Ann", "Bo"), main.adapter.snapshot().map { it.artist })

        main.searchFor("green")
        assertEquals(0, main.adapter.itemCount)
        assertEquals(main.getString(R.string.no_result), main.b.statusHint.text.toString())
    }

    @Test
    fun noPluginAndQuotaAreShownOnTheSearchPage() {
        // With a quota of 1, the first search through the plugin below is served and the second
        // one brings up the limit dialog.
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

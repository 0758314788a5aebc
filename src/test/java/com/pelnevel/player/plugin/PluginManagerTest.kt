/*
 * Tests PluginManager's loading of plugin jars from its folder and Providers' search across them.
 * Jars are built with pluginJarNaming around the two test plugins here or copied from
 * catalogPluginJar, whose plugin is pointed at CatalogServer through the catalog.url system
 * property; refresh loads the folder and entries reports each jar's error. A plugin that throws is
 * passed over, a second jar with an id already taken is refused, and so is one built for a newer
 * API.
 */
package com.pelnevel.player.plugin

import com.pelnevel.player.catalogPluginJar
import com.pelnevel.player.model.Quality
import com.pelnevel.player.pluginJarNaming
import com.pelnevel.player.writeWav
import java.io.File
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.CatalogServer

class FailingPlugin : MusicPlugin {
    override val id = "test.failing"
    override val name = "Failing"
    /**
     * Both calls throw, so any answer must come from another plugin.
     */
    override fun search(keyword: String, page: Int, size: Int, quality: String): List<PluginTrack> = throw IOException("down")
    override fun resolve(track: PluginTrack, quality: String): PluginStream = throw IOException("down")
}

class FuturePlugin : MusicPlugin {
    override val id = "test.future"
    override val name = "Future"
    /**
     * One above what the manager supports, which refresh must refuse.
     */
    override val apiVersion = PluginManager.API_VERSION + 1
    override fun search(keyword: String, page: Int, size: Int, quality: String): List<PluginTrack> = emptyList()
    override fun resolve(track: PluginTrack, quality: String) = PluginStream("")
}

@RunWith(RobolectricTestRunner::class)
class PluginManagerTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val dir = PluginManager.dir(ctx)
    private var server: CatalogServer? = null

    @After fun stop() { server?.close() }

    /**
     * The error text for one jar, or "" when it loaded; single fails unless exactly one entry
     * names the file.
     */
    private fun errorOf(file: String) = PluginManager.entries(ctx).single { it.file == file }.error.orEmpty()

    @Test
    fun aFailingPluginIsSkippedForTheNextOneThatAnswers() = runBlocking {
        val music = File(ctx.cacheDir, "music").apply { mkdirs() }
        writeWav(File(music, "Ann - Blue Moon.wav"))
        // The stub allows 10 searches and resolves before answering 429.
        server = CatalogServer(music, 10).also { System.setProperty("catalog.url", it.url()) }
        pluginJarNaming(File(dir, "a.jar"), FailingPlugin::class.java.name)
        catalogPluginJar().copyTo(File(dir, "b.jar"))
        PluginManager.refresh(ctx)

        val found = Providers.search(ctx, "blue", 1, 10, Quality.CD)
        assertEquals(listOf("Blue Moon"), found.map { it.name })
        assertEquals("stub.catalog", found.single().provider)
        // turning the failing one off, the first switch ever used, leaves the other on
        PluginManager.setEnabled(ctx, "test.failing", false)
        assertEquals(listOf(false, true), listOf("test.failing", "stub.catalog").map { PluginManager.isEnabled(ctx, it) })
    }

    @Test
    fun aSecondPluginWithTheSameIdIsRefused() {
        catalogPluginJar().copyTo(File(dir, "a.jar"))
        catalogPluginJar().copyTo(File(dir, "b.jar"))
        PluginManager.refresh(ctx)
        assertEquals("", errorOf("a.jar"))
        // b.jar is refused with an error naming the taken id, and only one plugin with that id is
        // enabled.
        assertTrue(errorOf("b.jar"), errorOf("b.jar").contains("stub.catalog"))
        assertEquals(1, PluginManager.enabledPlugins(ctx).count { it.id == "stub.catalog" })
    }

    @Test
    fun aPluginForANewerApiIsRefused() {
        pluginJarNaming(File(dir, "future.jar"), FuturePlugin::class.java.name)
        PluginManager.refresh(ctx)
        // The error names the version the plugin asks for as "v" plus the number.
        assertTrue(errorOf("future.jar").contains("v${PluginManager.API_VERSION + 1}"))
        assertTrue(PluginManager.enabledPlugins(ctx).none { it.id == "test.future" })
    }
}

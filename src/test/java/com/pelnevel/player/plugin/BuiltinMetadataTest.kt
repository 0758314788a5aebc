package com.pelnevel.player.plugin

import android.view.View
import android.widget.TextView
import com.pelnevel.player.MainActivity
import com.pelnevel.player.PlayerActivity
import com.pelnevel.player.audio.PlayQueue
import com.pelnevel.player.audio.PlayerHub
import com.pelnevel.player.idleUntil
import com.pelnevel.player.writeWav
import host.FileMediaStore
import host.ServiceHost
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.MetadataServer

@RunWith(RobolectricTestRunner::class)
class BuiltinMetadataTest {
    @get:Rule val tmp = TemporaryFolder()
    private val server = MetadataServer()
    private val meta = BuiltinMetadata.get()

    @After fun stop() { meta.setPreferred(emptyList()); server.close() }

    @Test
    fun aLocalTrackInTheCatalogueShowsItsLyricsOnThePlayer() {
        val service = ServiceHost.bindPlaybackService()
        try {
            FileMediaStore.root = tmp.newFolder("storage")
            val store = Robolectric.setupContentProvider(FileMediaStore::class.java, "media")
            writeWav(File(File(FileMediaStore.root, "Music/PelneVelPlayer").apply { mkdirs() }, "Blue Moon.wav"), ms = 20_000)
            store.scan(RuntimeEnvironment.getApplication())
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            main.b.tabLocal.performClick()
            main.b.refreshLocal.performClick()
            idleUntil("scan") { main.b.locals.adapter!!.itemCount == 1 }
            main.b.locals.measure(0, 0); main.b.locals.layout(0, 0, 1000, 2000)
            main.b.locals.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
            idleUntil("mini bar") { main.b.miniBar.visibility == View.VISIBLE }
            main.b.miniBar.performClick()
            val player = Robolectric.buildActivity(PlayerActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
            player.b.btnLyrics.performClick()
            idleUntil("lyrics") { player.b.lyricBox.childCount == 2 }
            assertEquals("Blue moon you saw me", (player.b.lyricBox.getChildAt(0) as TextView).text.toString())
        } finally {
            PlayerHub.release(); service.destroy(); PlayQueue.clear()
        }
    }

    @Test
    fun lyricsNeedRealLinesAndComeInThePreferredOrder() {
        assertEquals("[00:00.00]Red sun rising\n[00:06.00]over the hill", meta.lyrics("Red Sun", "Cy"))
        assertNull(meta.lyrics("Quiet Song", "Di"))          // only tags, no line
        assertNull(meta.lyrics("Green Field", ""))           // in no catalogue
        assertEquals(listOf("网易云", "酷狗"), meta.searchLyrics("Red Sun", "Cy", 0).map { it.source })
        meta.setPreferred(listOf("KuGou"))
        assertEquals(listOf("酷狗", "网易云"), meta.searchLyrics("Red Sun", "Cy", 0).map { it.source })
    }

    @Test
    fun enrichmentMatchesTheSameSongUnderAnotherSpelling() {
        val hit = meta.enrich(PluginTrack("x", "Blue Sky (Live)", "Bo", "", "", "", emptyMap()), "")!!
        assertEquals("Day Songs", hit.album)
        assertEquals(2021, hit.year)
        assertEquals(1, hit.trackNo)
    }
}

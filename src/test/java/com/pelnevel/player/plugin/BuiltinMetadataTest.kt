/*
 * Tests BuiltinMetadata against the MetadataServer stub: lyric lookup by title and artist,
 * candidate search and its source order, enrichment of a plugin track, and a playback screen that
 * shows a local track's lyrics and writes a picked candidate into a FLAC file. stop clears any
 * preferred sources and closes the server after each test.
 */
package com.pelnevel.player.plugin

import android.net.Uri
import android.view.View
import android.widget.TextView
import com.pelnevel.player.audio.PlayQueue
import com.pelnevel.player.audio.PlayRepeat
import com.pelnevel.player.audio.PlayerHub
import com.pelnevel.player.idleUntil
import com.pelnevel.player.lyrics.LocalLyrics
import com.pelnevel.player.playFromLocalPage
import com.pelnevel.player.tag.FlacTagger
import com.pelnevel.player.writeWav
import host.ServiceHost
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import stubs.MetadataServer

@RunWith(RobolectricTestRunner::class)
class BuiltinMetadataTest {
    @get:Rule val tmp = TemporaryFolder()
    private val server = MetadataServer()
    private val meta = BuiltinMetadata.get()

    @After fun stop() { meta.setPreferred(emptyList()); server.close() }

    @Test
    fun lyricsOfALocalTrackComeFromTheCatalogueAndAPickedCandidateIsWrittenIntoTheFile() {
        val service = ServiceHost.bindPlaybackService()
        try {
            val storage = tmp.newFolder("storage")
            PlayRepeat.set(1)   // Robolectric's audio track drains at once: repeat one keeps each track on screen
            // A 20-second WAV titled by its file name, and a FLAC from a test resource tagged Red
            // Sun by Cy.
            val player = playFromLocalPage(storage, mapOf("Blue Moon.wav" to { f -> writeWav(f, ms = 20_000) },
                "b.flac" to { f ->
                    f.writeBytes(BuiltinMetadataTest::class.java.getResourceAsStream("/audio/tone.flac")!!.readBytes())
                    FlacTagger.write(f, mapOf("TITLE" to "Red Sun", "ARTIST" to "Cy"), null, "")
                }))
            player.b.btnLyrics.performClick()
            // The catalogue's Blue Moon lyric has two lines, and the box holds one view per line.
            idleUntil("lyrics") { player.b.lyricBox.childCount == 2 }
            assertEquals("Blue moon you saw me", (player.b.lyricBox.getChildAt(0) as TextView).text.toString())

            // The FLAC: the search sheet lists both sources; the pick lands in the file's tags.
            player.b.btnNext.performClick()
            idleUntil("next") { player.b.title.text.toString() == "Red Sun" }
            player.b.btnLyricSearch.performClick()
            val rows = ArrayList<View>()
            // The rows are collected again on every poll, since they may not exist yet; the track
            // must be listed by both sources.
            idleUntil("candidates") {
                rows.clear()
                ShadowDialog.getLatestDialog().window!!.decorView.findViewsWithText(rows, "Red Sun - Cy", View.FIND_VIEWS_WITH_TEXT)
                rows.size == 2
            }
            // Each row begins with its source name before " · ", in the default order.
            assertEquals(listOf("网易云", "酷狗"), rows.map { (it as TextView).text.split(" · ")[0] })
            // Picking the second row must write its lyric into b.flac, where LocalLyrics reads it
            // back.
            rows[1].performClick()
            idleUntil("written") { LocalLyrics.read(player, Uri.fromFile(File(storage, "Music/PelneVelPlayer/b.flac"))) != null }
            assertEquals("[00:00.00]Red sun rising\n[00:06.00]over the hill",
                LocalLyrics.read(player, Uri.fromFile(File(storage, "Music/PelneVelPlayer/b.flac"))))
        } finally {
            // Runs even when a check fails, so the next test starts with no player, service, queue
            // or repeat mode left over.
            PlayerHub.release(); service.destroy(); PlayQueue.clear(); PlayRepeat.set(0)
        }
    }

    @Test
    fun lyricsNeedRealLinesAndComeInThePreferredOrder() {
        assertEquals("[00:00.00]Red sun rising\n[00:06.00]over the hill", meta.lyrics("Red Sun", "Cy"))
        assertNull(meta.lyrics("Quiet Song", "Di"))          // only tags, no line
        assertNull(meta.lyrics("Green Field", ""))           // in no catalogue
        assertEquals(listOf("网易云", "酷狗"), meta.searchLyrics("Red Sun", "Cy", 0).map { it.source })
        // Naming KuGou as preferred puts its result, shown as 酷狗, first.
        meta.setPreferred(listOf("KuGou"))
        assertEquals(listOf("酷狗", "网易云"), meta.searchLyrics("Red Sun", "Cy", 0).map { it.source })
    }

    @Test
    fun enrichmentMatchesTheSameSongUnderAnotherSpelling() {
        // "Blue Sky (Live)" must match the catalogue song and take its album, year and track
        // number.
        val hit = meta.enrich(PluginTrack("x", "Blue Sky (Live)", "Bo", "", "", "", emptyMap()), "")!!
        assertEquals("Day Songs", hit.album)
        assertEquals(2021, hit.year)
        assertEquals(1, hit.trackNo)
    }
}

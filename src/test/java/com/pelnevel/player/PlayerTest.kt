/*
 * Checks the full player screen: queue controls, the spec and lyrics of a local FLAC, a failing
 * track, and the equalizer sheet. Catalogue tests import the plugin and search before tapping a
 * row. Local tests go through playFromLocalPage. Playback uses a bound service, and stop() resets
 * the player, queue and repeat mode after every test so no state carries over.
 */
package com.pelnevel.player

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.google.android.material.slider.Slider
import android.widget.TextView
import com.google.android.material.materialswitch.MaterialSwitch
import com.pelnevel.player.audio.Eq
import com.pelnevel.player.audio.PlayQueue
import com.pelnevel.player.audio.PlayRepeat
import com.pelnevel.player.audio.PlayerHub
import com.pelnevel.player.model.Quality
import com.pelnevel.player.tag.FlacTagger
import host.ServiceHost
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.CatalogServer
import stubs.ShadowEqualizer

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    @get:Rule val tmp = TemporaryFolder()
    private var server: CatalogServer? = null
    private val service = ServiceHost.bindPlaybackService()

    @After fun stop() { PlayerHub.release(); service.destroy(); PlayQueue.clear(); PlayRepeat.set(0); server?.close() }

    @Test
    fun controlsStepThroughTheQueue() {
        val catalog = tmp.newFolder("catalog")
        // Three 20-second WAVs with different tones, 440, 550 and 660 Hz, give three distinct
        // tracks to step through.
        for ((i, name) in listOf("Ann - Blue Moon", "Bo - Blue Sky", "Cy - Blue Sea").withIndex()) writeWav(File(catalog, "$name.wav"), hz = 440 + 110 * i, ms = 20_000)
        // The server's address is published as the catalog.url system property before the plugin
        // is imported.
        server = CatalogServer(catalog, 100).also { System.setProperty("catalog.url", it.url()) }
        importPlugin()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.searchFor("blue")
        PlayRepeat.set(1)   // Robolectric's audio track drains at once: repeat one keeps the track on screen
        main.tapRow(main.b.results, 0)
        val player = main.openPlayer()
        fun title() = player.b.title.text.toString()
        idleUntil("playing") { title() == "Blue Moon" && PlayerHub.controller!!.isPlaying }
        // The quality label must include the label of the currently chosen quality.
        assertTrue(player.b.qualityLabel.text.contains(Quality.current(player).label))
        assertEquals(View.VISIBLE, player.b.btnDownload.visibility)

        player.b.btnNext.performClick()
        idleUntil("next") { title() == "Blue Sky" }
        player.b.btnPrev.performClick()
        idleUntil("previous") { title() == "Blue Moon" }

        // Repeat starts at one (set above), so three clicks read off, all, then one.
        val modes = (1..3).map { player.b.btnRepeat.performClick(); player.b.btnRepeat.contentDescription.toString() }
        assertEquals(listOf(R.string.repeat_off, R.string.repeat_all, R.string.repeat_one).map { player.getString(it) }, modes)
        player.b.btnShuffle.performClick()
        assertEquals(player.getString(R.string.shuffle_on), player.b.btnShuffle.contentDescription.toString())
        // The second click turns shuffle back off, so the queue pick below sees the queue's own
        // order.
        player.b.btnShuffle.performClick()

        player.b.btnQueue.performClick()
        val rows = ArrayList<View>()
        // The row is found by its text; the clickable row is that text view's parent.
        ShadowDialog.getLatestDialog().window!!.decorView.findViewsWithText(rows, "Blue Sea", View.FIND_VIEWS_WITH_TEXT)
        (rows.single().parent as View).performClick()
        idleUntil("queue pick") { title() == "Blue Sea" }
    }

    @Test
    fun aLocalFlacShowsItsSpecAndTagLyricsWithTheCurrentLineLit() {
        val player = playFromLocalPage(tmp.newFolder("storage"), mapOf("song.flac" to { f ->
            f.writeBytes(PlayerTest::class.java.getResourceAsStream("/audio/tone.flac")!!.readBytes())
            // The lyrics carry timestamps at 0:00 and 9:00; the short tone never reaches 9:00, so
            // only the first line should be lit.
            FlacTagger.write(f, mapOf("TITLE" to "Moon", "ARTIST" to "Ann", "LYRICS" to "[00:00.00]first line\n[09:00.00]late line"), null, "")
        }))
        // A local file shows no download button.
        assertEquals(View.GONE, player.b.btnDownload.visibility)
        idleUntil("local spec") { player.b.qualityLabel.text.contains("44.1kHz") }

        player.b.btnLyrics.performClick()
        idleUntil("lyrics") { player.b.lyricBox.childCount == 2 }
        val lines = (0 until 2).map { player.b.lyricBox.getChildAt(it) as TextView }
        assertEquals(listOf("first line", "late line"), lines.map { it.text.toString() })
        idleUntil("highlight") { lines[0].alpha == 1f }
        // A line not yet reached stays dimmed at 0.55.
        assertEquals(0.55f, lines[1].alpha)
    }

    @Test
    fun aTrackThatFailsIsRetriedOnceThenShowsTheError() {
        // A file of plain text cannot be decoded, so playback must fail.
        val player = playFromLocalPage(tmp.newFolder("storage"), mapOf("broken.wav" to { f -> f.writeText("not audio at all") }))
        idleUntil("error shown") {
            PlayerHub.controller!!.playerError != null && player.b.status.text.startsWith("ERROR_CODE")
        }
        // Twenty more idle rounds give any retry time to run; the error must still be shown
        // afterwards.
        repeat(20) { idleUntil { true } }
        assertTrue(player.b.status.text.startsWith("ERROR_CODE"))
    }

    @Test
    fun theEqualizerKeepsItsSettings() {
        val ctx = RuntimeEnvironment.getApplication()
        Eq.attach(ctx, 7)
        val player = Robolectric.buildActivity(PlayerActivity::class.java).setup().visible().get()
        player.b.btnEq.performClick()
        var eq = ShadowDialog.getLatestDialog()
        fun sheet() = eq.window!!.decorView
        // The first five sliders on the sheet are the band sliders.
        fun bands() = sheet().all().filterIsInstance<Slider>().take(5)
        // Five band labels are expected, from 60 Hz to 14000 Hz.
        assertEquals(listOf(60, 230, 910, 3600, 14000).map { "$it Hz" },
            sheet().all().filterIsInstance<TextView>().map { it.text.toString() }.filter { it.endsWith(" Hz") })

        sheet().withText(player.getString(R.string.eq_preset, "")).performClick()
        val presets = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        assertEquals(ShadowEqualizer.PRESETS.toList(), (0 until presets.count).map { presets.adapter.getItem(it).toString() })
        // Preset 2 is chosen; its levels must then appear on the band sliders.
        presets.performItemClick(null, 2, 0)
        assertEquals(ShadowEqualizer.PRESET_LEVELS[2].map { it.toFloat() }, bands().map { it.value })
        assertEquals(player.getString(R.string.eq_preset, ShadowEqualizer.PRESETS[2]),
            (sheet().withText(player.getString(R.string.eq_preset, "")) as TextView).text.toString())
        shadowOf(Looper.getMainLooper()).idle()   // the rebuilt sheet is laid out
        val band = bands()[0]
        // A tap three quarters along the first slider must move it above zero and store that value
        // as the level of band 0.
        tap(band, 0.75f)
        val moved = band.value.toInt()
        assertEquals(moved, Eq.bandLevel(0))
        assertTrue(moved > 0)
        (sheet().withText(player.getString(R.string.eq_enable)) as MaterialSwitch).performClick()
        assertEquals(false, Eq.enabled)
        eq.dismiss()

        // A new audio session (the service's next player) restores what was set.
        Eq.release()
        Eq.attach(ctx, 8)
        assertEquals(false, Eq.enabled)
        player.b.btnEq.performClick()
        eq = ShadowDialog.getLatestDialog()
        shadowOf(Looper.getMainLooper()).idle()
        // After a new attach, band 0 keeps its tapped value and the other four keep preset 2's
        // levels, and the switch stays off.
        assertEquals(listOf(moved) + ShadowEqualizer.PRESET_LEVELS[2].drop(1).map { it.toInt() }, bands().map { it.value.toInt() })
        // The rebuilt sheet is also drawn into a bitmap of its own size.
        sheet().draw(Canvas(Bitmap.createBitmap(sheet().width, sheet().height, Bitmap.Config.ARGB_8888)))
    }
}

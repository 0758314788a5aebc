/*
 * Robolectric tests that drive the DAC features through the screens a user would touch, against a
 * stubbed USB DAC (ShadowUsbDac) whose rate and volume fields record what was sent to it. They
 * cover several paths. One is the DAC screen's probe, rate, volume and direct test. Another is
 * exclusive playback from the player's DAC chip, with pause, resume and the volume key. The rest
 * are a repeated track reaching the DAC again, an undecodable file followed by the next track, and
 * a sheet choice applied to the stream that plays.
 */
package com.pelnevel.player

import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbManager
import android.view.KeyEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.materialswitch.MaterialSwitch
import com.pelnevel.player.audio.DacPlayer
import com.pelnevel.player.audio.DacRoute
import com.pelnevel.player.audio.PlayQueue
import com.pelnevel.player.audio.PlayRepeat
import com.pelnevel.player.audio.PlayerHub
import com.pelnevel.player.prefs.AppPrefs
import com.pelnevel.player.usb.DacSession
import com.pelnevel.player.usb.UacIso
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
import stubs.ShadowUsbDac

@RunWith(RobolectricTestRunner::class)
class DacTest {
    /**
     * Each test gets a fresh folder that serves as the local storage its tracks are written into.
     */
    @get:Rule val tmp = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    private val service = ServiceHost.bindPlaybackService()

    /**
     * Tests set repeat one and leave playback and routing state in global objects, so all of it is
     * torn back down here for the next test.
     */
    @After fun stop() {
        DacPlayer.stop(); PlayerHub.release(); service.destroy(); PlayQueue.clear(); PlayRepeat.set(0); DacRoute.reset()
    }

    /**
     * Reaches the DAC screen through the settings row, then starts DacActivity from the intent
     * that click launched, so the row's wiring is exercised too.
     */
    private fun openDacScreen(): DacActivity {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        settings.findViewById<View>(R.id.rowDac).performClick()
        return Robolectric.buildActivity(DacActivity::class.java, shadowOf(settings).nextStartedActivity).setup().visible().get()
    }

    /** The device's card: title, status, probe, what the probe found, direct test. */
    private fun DacActivity.card() = findViewById<LinearLayout>(R.id.list).getChildAt(1) as LinearLayout
    private fun DacActivity.status() = (card().getChildAt(1) as TextView).text.toString()
    /**
     * The probe result rows are the rate list, the current rate, the volume text and, at index 3,
     * the volume SeekBar.
     */
    private fun DacActivity.found() = (card().getChildAt(3) as LinearLayout).let { b -> (0 until b.childCount).map { b.getChildAt(it) } }

    /** The system's answer to the USB permission request, as the user gives it. */
    private fun answerPermission(granted: Boolean) = app.sendBroadcast(Intent("${app.packageName}.USB_PERMISSION_PLAYER")
        .setPackage(app.packageName).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted))

    /** The view in the dialog on top whose text holds [text]. */
    private fun dialogView(text: String) = ShadowDialog.getLatestDialog().window!!.decorView.withText(text)

    /**
     * The exclusive switch is the first child of the DAC screen's list.
     */
    private fun exclusiveFromTheDacScreen() =
        (openDacScreen().findViewById<LinearLayout>(R.id.list).getChildAt(0) as MaterialSwitch).performClick()

    /**
     * Maps a file name to a writer that copies the bundled FLAC test tone into it.
     */
    private fun tone() = mapOf("song.flac" to { f: File -> f.writeBytes(DacTest::class.java.getResourceAsStream("/audio/tone.flac")!!.readBytes()) })

    @Test
    fun theDacScreenProbesSetsTheRateAndVolumeAndRunsTheDirectTest() {
        val empty = openDacScreen().findViewById<LinearLayout>(R.id.list)
        // Before any device is attached, the second row of the list carries the no-device text.
        assertEquals(app.getString(R.string.dac_no_device), (empty.getChildAt(1) as TextView).text.toString())
        playFromLocalPage(tmp.newFolder("storage"), tone())
        val device = ShadowUsbDac.attach(app, false)
        val dac = openDacScreen()
        val probe = dac.card().getChildAt(2)

        probe.performClick()
        answerPermission(false)
        // Refusing permission must show the denied status. The probe is then pressed again and
        // permission is granted.
        idleUntil("refused") { dac.status() == dac.getString(R.string.dac_permission_denied) }
        probe.performClick()
        (app.getSystemService(Context.USB_SERVICE) as UsbManager).grantPermission(device)
        answerPermission(true)
        // Four result rows mean the probe has finished.
        idleUntil("probe") { dac.found().size == 4 }
        fun texts() = dac.found().take(3).map { (it as TextView).text.toString() }
        assertEquals(listOf(dac.getString(R.string.dac_rates, "44100, 48000, 88200, 96000, 176400, 192000"),
            dac.getString(R.string.dac_rate_hz, 48000), dac.getString(R.string.dac_volume, "-20.0 dB")), texts())

        // The rate row opens a list; item 3 of 44100, 48000, 88200, 96000, … is 96000, which must
        // reach the DAC and be read back.
        dac.found()[1].performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 3, 0)
        idleUntil("read back") { texts()[1] == dac.getString(R.string.dac_rate_hz, 96000) }
        assertEquals(96000, ShadowUsbDac.rate)

        tap(dac.found()[3], 0.75f)
        // Volumes are compared in 1/256 dB steps, so -20 dB is -20 * 256.
        idleUntil("volume") { ShadowUsbDac.volume != -20 * 256 }
        // The SeekBar's progress is the volume offset by 127 * 256, so progress 0 stands for -127
        // * 256.
        assertEquals((dac.found()[3] as SeekBar).progress - 127 * 256, ShadowUsbDac.volume)
        assertEquals(dac.getString(R.string.dac_volume, DacSession.db(ShadowUsbDac.volume)), texts()[2])

        dac.card().getChildAt(4).performClick()
        // The done text is formatted with "@" in its first slot and cut there, so only its fixed
        // prefix is matched.
        val done = dac.getString(R.string.dac_direct_done, "@", 0).substringBefore("@")
        idleUntil("direct test") { dac.status().startsWith(done) }
        // The part after the last "，" must hold a positive number.
        assertTrue(dac.status(), dac.status().substringAfterLast("，").filter { it.isDigit() }.toLong() > 0)
        // After the direct test, the DAC player is not left started.
        assertTrue(!DacPlayer.started)
    }

    @Test
    fun exclusiveOutputPlaysThroughTheDacWhileTheMediaPlayerIsSilent() {
        ShadowUsbDac.attach(app, true)
        // Exclusive goes on from the player's DAC chip before anything plays, so the DAC starts at the
        // top of the track (Robolectric's player runs through a track at once, see below).
        val idle = Robolectric.buildActivity(PlayerActivity::class.java).setup().get()
        assertEquals(app.getString(R.string.dac_chip), idle.b.dacChip.text.toString())
        idle.b.dacChip.performClick()
        // Exclusive mode is switched on from the sheet's switch before anything plays, and then
        // the sheet is closed.
        dialogView(app.getString(R.string.dac_sheet_enable)).performClick()
        ShadowDialog.getLatestDialog().dismiss()
        PlayRepeat.set(1)   // Robolectric's audio track drains at once: repeat one keeps the track current
        val player = playFromLocalPage(tmp.newFolder("storage"), mapOf("long.wav" to { f: File -> writeWav(f, rate = 44100, ms = 20_000) }))
        // Exclusive output is confirmed when the DAC sends frames while the media controller's
        // volume is held at 0.
        idleUntil("through the DAC") { DacPlayer.isPlaying && UacIso.frames() > 4410 && PlayerHub.controller!!.volume == 0f }
        idleUntil("chip lit") { player.b.dacChip.currentTextColor == player.themeColor(com.google.android.material.R.attr.colorPrimary) }

        // The track keeps ending at once (see above) and repeat one replays it, undoing a pause that lands
        // on an end: pause is pressed again then, as a listener would.
        idleUntil("paused") {
            if (PlayerHub.controller!!.isPlaying) player.b.btnPlay.performClick()
            !DacPlayer.isPlaying && !PlayerHub.controller!!.isPlaying
        }
        // Frames must not advance during 200 ms of pause, and must advance again after play is
        // pressed.
        val held = UacIso.frames()
        Thread.sleep(200)
        assertEquals(held, UacIso.frames())
        player.b.btnPlay.performClick()
        idleUntil("resumed") { UacIso.frames() > held }

        player.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))
        // A single volume-up key event must store the DAC volume as 75 percent.
        assertEquals(75, AppPrefs.dacVolumePercent(app))
        assertEquals(-32 * 256, ShadowUsbDac.volume)   // 75 % of -127..0 dB, down to the DAC's 1 dB step
    }

    @Test
    fun aTrackThatComesRoundAgainAfterTheDacFinishedItPlaysThroughTheDacAgain() {
        ShadowUsbDac.attach(app, true)
        exclusiveFromTheDacScreen()
        PlayRepeat.set(1)
        playFromLocalPage(tmp.newFolder("storage"), mapOf("short.wav" to { f: File -> writeWav(f, rate = 44100, ms = 2_000) }))
        idleUntil("on the DAC") { DacPlayer.isPlaying }
        // Once the DAC finishes the track, DacPlayer must no longer be started, and repeat one
        // must bring the same track back onto the DAC.
        idleUntil("to the end on the DAC") { DacPlayer.finished }
        assertTrue(!DacPlayer.started)
        idleUntil("again") { DacPlayer.isPlaying }
    }

    @Test
    fun aFileFfmpegCannotOpenLeavesTheDacFreeForTheNextTrack() {
        ShadowUsbDac.attach(app, true)
        exclusiveFromTheDacScreen()
        PlayRepeat.set(1)
        val player = playFromLocalPage(tmp.newFolder("storage"), mapOf("a.dsf" to { f: File -> f.writeText("not audio") },
            "b.wav" to { f: File -> writeWav(f, rate = 44100, ms = 20_000) }))
        // The refusal is reported through the route's failure text, which must start with FFmpeg.
        // Pressing next must then get frames onto the DAC.
        idleUntil("refused") { DacRoute.failureText()?.startsWith("FFmpeg") == true }
        player.b.btnNext.performClick()
        idleUntil("next on the DAC") { DacPlayer.isPlaying && UacIso.frames() > 0 }
    }

    @Test
    fun aChoiceInTheDacSheetTakesEffectOnTheStreamThatPlays() {
        ShadowUsbDac.attach(app, true)
        exclusiveFromTheDacScreen()
        PlayRepeat.set(1)
        val player = playFromLocalPage(tmp.newFolder("storage"), mapOf("long.wav" to { f: File -> writeWav(f, rate = 44100, ms = 20_000) }))
        // In bit-perfect mode the DAC runs at the file's own 44100 Hz.
        idleUntil("bit-perfect on the DAC") { DacPlayer.isPlaying && ShadowUsbDac.rate == 44100 }
        player.b.dacChip.performClick()
        // The mode switch goes through applied(), which reopens the sheet, so the rate row is
        // looked up in the new dialog.
        dialogView(app.getString(R.string.dac_sheet_mode)).performClick()   // compatible mode
        dialogView(app.getString(R.string.dac_sheet_rate)).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 4, 0)   // 96000 Hz
        // The new rate reaches the DAC at once, and playback carries on.
        assertEquals(96000, ShadowUsbDac.rate)
        assertTrue(DacPlayer.isPlaying)
        // The state line, read from the reopened sheet, must end with the route label for the new
        // settings.
        assertTrue((dialogView(app.getString(R.string.dac_sheet_state, "")) as TextView).text.endsWith("96k · 24bit · 兼容"))
    }
}

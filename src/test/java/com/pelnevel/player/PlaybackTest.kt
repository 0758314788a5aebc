package com.pelnevel.player

import android.os.Looper
import android.view.View
import androidx.media3.session.MediaSessionService
import androidx.test.platform.app.InstrumentationRegistry
import com.pelnevel.player.audio.PlayQueue
import com.pelnevel.player.audio.PlayRepeat
import com.pelnevel.player.audio.PlayerHub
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.CatalogServer

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    @get:Rule val tmp = TemporaryFolder()
    private var server: CatalogServer? = null
    private val catalog by lazy { tmp.newFolder("catalog") }
    private val service = ServiceHost.bindPlaybackService()

    @After fun stop() { PlayerHub.release(); service.destroy(); PlayQueue.clear(); PlayRepeat.set(0); server?.close() }

    private fun searchAndTapFirst(before: () -> Unit = {}): MainActivity {
        server = catalogServer(catalog)
        importPlugin()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.searchFor("blue")
        before()
        main.tapRow(main.b.results, 0)
        return main
    }

    @Test
    fun tapOnAResultPlaysItAndTheQueueAdvances() {
        PlayRepeat.set(1)   // Robolectric's audio track drains at once: repeat one keeps the track current until it is read
        val main = searchAndTapFirst()

        idleUntil("mini bar") { main.b.miniBar.visibility == View.VISIBLE && PlayerHub.controller!!.isPlaying }
        assertEquals("Blue Moon", main.b.miniTitle.text.toString())
        assertEquals("Ann", main.b.miniArtist.text.toString())
        PlayRepeat.set(0)
        idleUntil("next track") { main.b.miniTitle.text.toString() == "Blue Sky" }

        main.b.miniPlay.performClick()
        idleUntil("pause") { !PlayerHub.controller!!.isPlaying }
        assertEquals(main.getString(R.string.play), main.b.miniPlay.contentDescription)
    }

    @Test
    fun aTapAfterAFailedConnectionToThePlayerConnectsAgain() {
        val refused = shadowOf(InstrumentationRegistry.getInstrumentation()).unbindableActions
        refused += MediaSessionService.SERVICE_INTERFACE   // the system won't bind the player's service this once
        val main = searchAndTapFirst()
        shadowOf(Looper.getMainLooper()).idle()
        refused.clear()
        main.tapRow(main.b.results, 0)
        idleUntil("playing") { PlayerHub.controller?.isPlaying == true }
    }

    @Test
    fun aStreamThatFailsShowsWhyAndPlaysNothing() {
        val main = searchAndTapFirst { File(catalog, "Ann - Blue Moon.wav").delete() }
        idleUntil("failure") { ShadowToast.getTextOfLatestToast()?.contains("HTTP 404") == true }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(main.getString(R.string.play_failed, "")))
        assertEquals(View.GONE, main.b.miniBar.visibility)
    }

    @Test
    fun theMiniBarOfAMainScreenMadeAnewFollowsThePlayer() {
        searchAndTapFirst()
        PlayRepeat.set(1)   // Robolectric's audio track drains at once: repeat one keeps the track current
        idleUntil("playing") { PlayerHub.controller?.isPlaying == true }
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()   // opened again from the launcher
        // A pause that lands on a track end is undone by repeat one's replay: pause is pressed again then.
        // The button is read only once the looper has handed the controller's events to the screen.
        idleUntil("mini button reads play") {
            if (PlayerHub.controller!!.isPlaying) again.b.miniPlay.performClick()
            !PlayerHub.controller!!.isPlaying && again.b.miniPlay.contentDescription == again.getString(R.string.play)
        }
    }
}

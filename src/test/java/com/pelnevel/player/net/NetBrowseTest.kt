/*
 * Drives MainActivity's network dialog under Robolectric against an in-process FTP server from
 * Servers: the net button opens a menu, its first entry opens the server form, OK connects, and a
 * login that succeeds starts another activity. The second test builds NetBrowserActivity from that
 * intent, steps into a subfolder and back, and taps a file to play it. tearDown resets the player,
 * queue, repeat mode and network store and stops the server, so no test inherits another's state.
 */
package com.pelnevel.player.net

import android.os.Looper
import android.text.method.PasswordTransformationMethod
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.pelnevel.player.MainActivity
import com.pelnevel.player.all
import com.pelnevel.player.R
import com.pelnevel.player.audio.PlayQueue
import com.pelnevel.player.audio.PlayRepeat
import com.pelnevel.player.audio.PlayerHub
import com.pelnevel.player.idleUntil
import com.pelnevel.player.ui.TrackAdapter
import com.pelnevel.player.writeWav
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NetBrowseTest {
    @get:Rule val tmp = TemporaryFolder()
    private val service = ServiceHost.bindPlaybackService()
    /**
     * Each test stores its server's closer here so tearDown stops it even when an assertion fails.
     */
    private var stop: AutoCloseable? = null

    @After fun tearDown() { PlayerHub.release(); service.destroy(); PlayQueue.clear(); PlayRepeat.set(0); NetStore.close(); stop?.close() }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * Runs the main looper after the click so work the click posts has finished before the test
     * looks at the result.
     */
    private fun ok() { dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); shadowOf(Looper.getMainLooper()).idle() }

    /**
     * Returns the form's text fields in the order all() walks them, which the callers destructure
     * as host, port, user, password and path.
     */
    private fun openForm(main: MainActivity): List<EditText> {
        main.b.netBtn.performClick()
        dialog().listView.performItemClick(null, 0, 0)
        shadowOf(Looper.getMainLooper()).idle()
        return dialog().window!!.decorView.all().filterIsInstance<EditText>()
    }

    @Test
    fun aRefusedFtpLoginSaysWhyAndThePasswordIsMaskedAndTheWorkingConnectionStays() {
        val (port, server) = Servers.ftp(tmp.newFolder("root"))
        stop = server
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Connects first with the right password, which starts the browser, then with a wrong one;
        // the refusal must toast the server's 530 (not logged in) reply, keep the form showing and
        // leave the first connection current and usable.
        for (password in listOf(Servers.PASS, "wrong")) {
            val (host, portField, user, pass, _) = openForm(main)
            assertTrue(pass.transformationMethod is PasswordTransformationMethod)
            ((host.parent as ViewGroup).getChildAt(0) as Spinner).setSelection(1)   // FTP
            host.setText("127.0.0.1"); portField.setText(port.toString())
            user.setText(Servers.USER); pass.setText(password)
            ok()
            // Only the good login starts an activity; nextStartedActivity also takes it off the
            // queue of started intents.
            if (password == Servers.PASS) idleUntil("connected") { shadowOf(main).nextStartedActivity != null }
        }
        idleUntil("refused") { ShadowToast.getTextOfLatestToast()?.contains("530") == true }
        assertTrue(dialog().isShowing)
        assertEquals(Servers.PASS, NetStore.current!!.pass)
        NetStore.client()!!.list("/")
    }

    @Test
    fun connectFromTheDialogBrowseDownAndUpAndPlayAFile() {
        val root = tmp.newFolder("root")
        val music = File(root, "music").apply { mkdirs() }
        writeWav(File(music, "a.wav"))
        writeWav(File(music, "b.wav"))
        File(music, "sub").mkdirs()
        writeWav(File(music, "sub/c.wav"))
        val (port, server) = Servers.ftp(root)
        stop = server

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val (host, portField, user, pass, path) = openForm(main)
        val form = dialog()
        host.setText("")
        ok()
        assertEquals(main.getString(R.string.net_host_required), ShadowToast.getTextOfLatestToast())
        assertTrue(form.isShowing)

        ((host.parent as ViewGroup).getChildAt(0) as Spinner).setSelection(1)   // FTP
        host.setText("127.0.0.1"); portField.setText(port.toString())
        user.setText(Servers.USER); pass.setText(Servers.PASS); path.setText("/music")
        ok()
        // peek leaves the intent queued, so the next line can still take it to build the browser.
        idleUntil("connected") { shadowOf(main).peekNextStartedActivity() != null }

        val browser = Robolectric.buildActivity(NetBrowserActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val list = browser.findViewById<RecyclerView>(R.id.netList)
        fun names() = (list.adapter as TrackAdapter).snapshot().map { it.name }
        fun tap(name: String) {
            // Measures and lays out the list by hand so view holders are bound;
            // findViewHolderForAdapterPosition finds none without a layout pass.
            list.measure(0, 0); list.layout(0, 0, 1000, 2000)
            list.findViewHolderForAdapterPosition(names().indexOf(name))!!.itemView.performClick()
        }
        // Folders come before files, and the start folder /music shows no ".." entry while its
        // subfolder does.
        idleUntil("root listing") { names() == listOf("sub", "a.wav", "b.wav") }
        tap("sub")
        idleUntil("sub listing") { names() == listOf("..", "c.wav") }
        tap("..")
        idleUntil("back up") { names() == listOf("sub", "a.wav", "b.wav") }

        PlayRepeat.set(1)   // Robolectric's audio track drains at once: repeat one keeps the track current
        tap("a.wav")
        idleUntil("playing") { PlayerHub.controller?.currentMediaItem?.mediaId == "net:/music/a.wav" && PlayerHub.controller!!.isPlaying }
        // Tapping a file queues the files of its folder, without the subfolder, with the tapped
        // one playing.
        assertEquals(listOf("a.wav", "b.wav"), PlayQueue.snapshot().map { it.name })

        // At the root, back leaves the browser instead of going further up.
        @Suppress("DEPRECATION") browser.onBackPressed()
        assertTrue(browser.isFinishing)
    }
}

/*
 * Checks the local page of the main screen against a temporary media store. It scans an empty
 * store, then one holding a tagged FLAC and two untagged files, and checks the track list. It also
 * filters that list, plays a row, adds a track to a new playlist and deletes a file through the
 * long-press menu. Playback runs through a bound playback service, and stop() releases the player
 * and resets the shared queue and repeat mode.
 */
package com.pelnevel.player

import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.pelnevel.player.audio.PlayQueue
import com.pelnevel.player.audio.PlayRepeat
import com.pelnevel.player.audio.PlayerHub
import com.pelnevel.player.store.PlaylistStore
import com.pelnevel.player.tag.FlacTagger
import com.pelnevel.player.ui.TrackAdapter
import host.FileMediaStore
import host.ServiceHost
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LocalPageTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * The playback service is bound when the test instance is created, before any test body runs.
     */
    private val service = ServiceHost.bindPlaybackService()

    @After fun stop() { PlayerHub.release(); service.destroy(); PlayQueue.clear(); PlayRepeat.set(0) }

    @Test
    fun scanFilterPlayAndDeleteLocalFiles() {
        FileMediaStore.root = tmp.newFolder("storage")
        val store = Robolectric.setupContentProvider(FileMediaStore::class.java, "media")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.b.tabLocal.performClick()
        main.b.refreshLocal.performClick()
        // With nothing in the store yet, a refresh must end on the empty message.
        idleUntil("empty") { main.b.localEmpty.visibility == View.VISIBLE }
        assertEquals(main.getString(R.string.local_empty), main.b.localEmpty.text.toString())

        val music = File(FileMediaStore.root, "Music/PelneVelPlayer").apply { mkdirs() }
        File(music, "tagged.flac").apply {
            writeBytes(LocalPageTest::class.java.getResourceAsStream("/audio/tone.flac")!!.readBytes())
            // The FLAC is listed by its TITLE tag, "Moon"; the untagged files are listed by their
            // file names without the extension.
            FlacTagger.write(this, mapOf("TITLE" to "Moon", "ARTIST" to "Ann"), null, "")
        }
        writeWav(File(music, "Bo - Sky.wav"))
        writeWav(File(music, "Deep.aiff"))
        // The store is scanned first so that the refresh that follows finds the three new files.
        store.scan(RuntimeEnvironment.getApplication())
        main.b.refreshLocal.performClick()
        fun titles() = main.b.locals.adapter!!.let { (it as TrackAdapter).snapshot().map { t -> t.name } }
        idleUntil("scan") { titles().size == 3 }
        // The three names come back in alphabetical order: "Bo - Sky", "Deep", "Moon".
        assertEquals(listOf("Bo - Sky", "Deep", "Moon"), titles())
        assertEquals(main.getString(R.string.local_count, 3), main.b.localInfo.text.toString())

        // Typing "moo" matches only "Moon", so the filter ignores letter case.
        main.b.localSearchInput.setText("moo")
        assertEquals(listOf("Moon"), titles())
        main.b.clearLocalSearch.performClick()
        assertEquals(3, titles().size)

        main.b.locals.measure(0, 0); main.b.locals.layout(0, 0, 1000, 2000)
        PlayRepeat.set(1)   // Robolectric's audio track drains at once: repeat one keeps the track current
        main.b.locals.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        idleUntil("play") { PlayerHub.controller?.isPlaying == true && main.b.miniTitle.text.toString() == "Bo - Sky" }

        // Long-press → add to a new playlist, then long-press → delete.
        main.b.locals.measure(0, 0); main.b.locals.layout(0, 0, 1000, 2000)
        // Position 2 is "Moon"; two picks of the first list item and OK place it in a new
        // playlist.
        main.b.locals.findViewHolderForAdapterPosition(2)!!.itemView.performLongClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil("added") { PlaylistStore.allTracks(main).map { it.name } == listOf("Moon") }

        // Position 1 is "Deep"; item 1 of its menu leads to a confirmation whose positive button
        // deletes it.
        main.b.locals.findViewHolderForAdapterPosition(1)!!.itemView.performLongClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil("delete") { titles() == listOf("Bo - Sky", "Moon") }
        // Deleting from the list must also remove the file from disk.
        assertFalse(File(music, "Deep.aiff").exists())
    }
}

/*
 * Checks playlists end to end. A search row is added to a new playlist and then to the same one.
 * The playlist is opened and played, a track is removed, and the playlist is renamed and deleted.
 * A second test checks that a song the metadata server knows carries the same album picture in its
 * row, its playlist entry and its downloaded file. Playback uses a bound service, and stop()
 * resets the shared player state after every test.
 */
package com.pelnevel.player

import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import coil.drawable.CrossfadeDrawable
import com.pelnevel.player.audio.FfAudio
import com.pelnevel.player.audio.PlayQueue
import com.pelnevel.player.audio.PlayRepeat
import com.pelnevel.player.audio.PlayerHub
import com.pelnevel.player.download.DownloadQueue
import com.pelnevel.player.store.PlaylistStore
import host.FileMediaStore
import java.io.File
import host.ServiceHost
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
import org.robolectric.shadows.ShadowPopupMenu
import stubs.CatalogServer
import stubs.MetadataServer

@RunWith(RobolectricTestRunner::class)
class PlaylistTest {
    @get:Rule val tmp = TemporaryFolder()
    private var server: CatalogServer? = null
    private val service = ServiceHost.bindPlaybackService()

    @After fun stop() { PlayerHub.release(); service.destroy(); PlayQueue.clear(); PlayRepeat.set(0); server?.close() }

    /**
     * The screen is built lazily, on first use, so each test can start its servers and import the
     * plugin before it exists.
     */
    private val main by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun nameIt(name: String) {
        // The name goes into the dialog's first text field; confirming goes through ok().
        latestDialog().window!!.decorView.all().filterIsInstance<EditText>().first().setText(name)
        ok()
    }

    /** The dialog's buttons answer through the main looper. */
    private fun ok() {
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun sheetRow(label: Int) {
        val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        val col = sheet.findViewById<android.widget.FrameLayout>(com.google.android.material.R.id.design_bottom_sheet)!!.getChildAt(0) as LinearLayout
        // The sheet's item rows start at child 1, so the index in SHEET_ITEMS is shifted by one.
        col.getChildAt(1 + MainActivity.SHEET_ITEMS.indexOf(label)).performClick()
    }

    /**
     * Rows are long-pressed in order and this waits until the playlists hold more tracks than the
     * row index: after row 0 there must be 1, after row 1 there must be 2.
     */
    private fun MainActivity.addRowToPlaylist(row: Int, pick: Int, newName: String? = null) {
        b.results.findViewHolderForAdapterPosition(row)!!.itemView.performLongClick()
        sheetRow(R.string.add_to_playlist)
        latestDialog().listView.performItemClick(null, pick, pick.toLong())
        // A name is typed only when the pick opens a naming dialog.
        newName?.let { nameIt(it) }
        idleUntil("added") { PlaylistStore.allTracks(this).size > row }
    }

    @Test
    fun createFillOpenPlayRenameAndDeleteAPlaylist() {
        server = catalogServer(tmp.newFolder("catalog"))
        importPlugin()
        main.searchFor("blue")
        main.b.results.measure(0, 0); main.b.results.layout(0, 0, 1000, 2000)
        main.addRowToPlaylist(0, pick = 0, newName = "Mix")
        main.b.results.measure(0, 0); main.b.results.layout(0, 0, 1000, 2000)
        val badged = main.b.results.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.subtitle)
        // A track already in a playlist carries the playlist badge at the end of its subtitle.
        assertEquals(true, badged.text.endsWith(main.getString(R.string.badge_playlist)))
        main.addRowToPlaylist(1, pick = 0)

        main.b.tabPlaylist.performClick()
        assertEquals(View.GONE, main.b.playlistEmpty.visibility)
        main.b.playlists.measure(0, 0); main.b.playlists.layout(0, 0, 1000, 2000)
        val row = main.b.playlists.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Mix", row.findViewById<TextView>(R.id.name).text.toString())
        row.performClick()

        // The detail screen is built from the intent that the playlist row's click started.
        val detail = Robolectric.buildActivity(PlaylistDetailActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val tracks = detail.findViewById<RecyclerView>(R.id.tracks)
        assertEquals(2, tracks.adapter!!.itemCount)
        PlayRepeat.set(1)   // Robolectric's audio track drains at once: repeat one keeps the track current
        detail.findViewById<View>(R.id.playAll).performClick()
        idleUntil("play all") { PlayerHub.controller?.currentMediaItem?.mediaMetadata?.title == "Blue Moon" }
        // Play all puts both of the playlist's tracks in the queue.
        assertEquals(2, PlayQueue.size)

        // Long-press → remove from playlist.
        tracks.measure(0, 0); tracks.layout(0, 0, 1000, 2000)
        tracks.findViewHolderForAdapterPosition(1)!!.itemView.performLongClick()
        // In the long-press sheet of a playlist track, child 3 removes it from the playlist.
        val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        (sheet.findViewById<android.widget.FrameLayout>(com.google.android.material.R.id.design_bottom_sheet)!!.getChildAt(0) as LinearLayout)
            .getChildAt(3).performClick()
        assertEquals(1, tracks.adapter!!.itemCount)

        // More → rename: a blank name keeps the old one, a new one replaces it; then delete.
        fun more(item: Int) {
            row.findViewById<View>(R.id.more).performClick()
            ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(item, 0)
        }
        more(0); nameIt("  ")
        assertEquals("Mix", PlaylistStore.list(main).single().name)
        more(0); nameIt("Road")
        assertEquals("Road", PlaylistStore.list(main).single().name)
        // Item 1 of the menu deletes the playlist once its dialog is confirmed.
        more(1); ok()
        assertEquals(0, PlaylistStore.list(RuntimeEnvironment.getApplication()).size)
        assertEquals(View.VISIBLE, main.b.playlistEmpty.visibility)
    }

    @Test
    fun aSongTheMetadataKnowsGetsItsAlbumPictureInTheRowThePlaylistAndTheDownloadedFile() {
        // The metadata server is closed in the finally block even if the test fails.
        val metadata = MetadataServer()
        try {
            useThisTestsApp()
            FileMediaStore.root = tmp.newFolder("storage")
            Robolectric.setupContentProvider(FileMediaStore::class.java, "media")
            val catalog = tmp.newFolder("catalog")
            server = catalogServer(catalog)
            // "Red Sun" is swapped from WAV to FLAC so that the download can carry an embedded
            // picture; "Sun Rain" is a song the metadata server does not know.
            File(catalog, "Cy - Red Sun.wav").delete()
            File(catalog, "Cy - Red Sun.flac").writeBytes(javaClass.getResourceAsStream("/audio/tone.flac")!!.readBytes())
            writeWav(File(catalog, "Ed - Sun Rain.wav"))   // a song the metadata doesn't know
            importPlugin()
            main.searchFor("sun")
            fun cover(name: String) = main.adapter.snapshot().single { it.name == name }.cover
            // The look-up fills a known song's cover with an https address, while an unknown
            // song's cover stays empty.
            idleUntil("cover look-up") { cover("Red Sun").startsWith("https://") }
            assertEquals("", cover("Sun Rain"))
            main.b.results.measure(0, 0); main.b.results.layout(0, 0, 1000, 2000)
            val row = main.adapter.snapshot().indexOfFirst { it.name == "Red Sun" }
            val image = main.b.results.findViewHolderForAdapterPosition(row)!!.itemView.findViewById<ImageView>(R.id.cover)
            // The loaded image arrives as the end drawable of a Coil CrossfadeDrawable; until then
            // this yields null.
            fun shown() = ((image.drawable as? CrossfadeDrawable)?.end as? BitmapDrawable)?.bitmap
            idleUntil("picture in the row") { shown() != null }
            // The top-left pixel of the row's picture is kept to compare with the downloaded
            // file's picture.
            val inRow = shown()!!.getPixel(0, 0)

            main.addRowToPlaylist(row, pick = 0, newName = "Sun")
            // A playlist entry keeps its cover as a local file, which must not be empty.
            assertTrue(File(PlaylistStore.list(main).single().tracks.single().cover).length() > 0)

            main.b.results.findViewHolderForAdapterPosition(row)!!.itemView.performLongClick()
            sheetRow(R.string.download_this)
            latestDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
            idleUntil("download") { DownloadQueue.state.value.singleOrNull()?.status == DownloadQueue.Status.DONE }
            val picture = FfAudio.tags(main, DownloadQueue.state.value.single().uri.toString())!!.cover!!
            // Bytes 1 to 3 of a PNG file's signature read "PNG".
            assertEquals("PNG", String(picture, 1, 3))
            assertEquals(BitmapFactory.decodeByteArray(picture, 0, picture.size).getPixel(0, 0), inRow)
        } finally {
            // Finished downloads are cleared so that no entry is left in the queue for the next
            // test.
            DownloadQueue.clearFinished(); metadata.close()
        }
    }
}

/*
 * Drives the main screen through downloading search results from a local catalogue server into a
 * temporary media store or a picked folder, then checks the saved files, their tags and the queue
 * panel's statuses. Each test sets up a store and a catalogue, imports the plugin, builds
 * MainActivity and searches. It then starts downloads through the UI or through downloadTracks.
 * DownloadQueue.state is then polled until the expected statuses show. DownloadQueue is reached as
 * a shared object, so stop() cancels and clears it after every test.
 */
package com.pelnevel.player

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.pelnevel.player.audio.FfAudio
import com.pelnevel.player.download.DownloadQueue
import com.pelnevel.player.download.MetaEnricher
import com.pelnevel.player.lyrics.LocalLyrics
import host.FileDocuments
import host.FileMediaStore
import java.io.File
import java.io.RandomAccessFile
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
import stubs.CatalogServer

@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    @get:Rule val tmp = TemporaryFolder()
    private var server: CatalogServer? = null

    /**
     * Every remaining key is cancelled and finished entries are cleared so no task or status
     * carries into the next test; the catalogue server is closed last.
     */
    @After fun stop() { DownloadQueue.state.value.forEach { DownloadQueue.cancel(it.key) }; DownloadQueue.clearFinished(); server?.close() }

    private fun resource(name: String) = javaClass.getResourceAsStream("/audio/$name")!!.readBytes()

    /**
     * The sheet's column sits either directly in the bottom-sheet frame or one ViewGroup deeper,
     * so one level of wrapping is unwrapped before the rows are returned.
     */
    private fun sheetRows(): LinearLayout {
        val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        val scroll = sheet.findViewById<FrameLayout>(com.google.android.material.R.id.design_bottom_sheet)!!.getChildAt(0)
        return (if (scroll is LinearLayout) scroll else (scroll as ViewGroup).getChildAt(0)) as LinearLayout
    }

    /** Downloads land in a fresh media store; the catalogue's folder is returned. */
    private fun catalogWithAStore(): File {
        // The media store's root must be set before the provider is registered under the "media"
        // authority, so that saved files land under the temporary storage folder.
        useThisTestsApp()
        FileMediaStore.root = tmp.newFolder("storage")
        Robolectric.setupContentProvider(FileMediaStore::class.java, "media")
        return tmp.newFolder("catalog").also { server = catalogServer(it) }
    }

    @Test
    fun selectedResultsAreDownloadedTaggedAndSavedAndAFailureCanBeRetried() {
        val catalog = catalogWithAStore()
        File(catalog, "Di - Blue Rain.flac").writeBytes(resource("tone.flac"))
        File(catalog, "Ed - Rain Song.mp3").writeBytes(resource("tone.mp3"))
        importPlugin()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.searchFor("rain")
        fun row(i: Int): View {
            main.b.results.measure(0, 0); main.b.results.layout(0, 0, 1000, 2000)
            return main.b.results.findViewHolderForAdapterPosition(i)!!.itemView
        }

        // Long-press → multi-select, tap the other row, download the selection; the first time asks where.
        row(0).performLongClick()
        // The sheet's item rows start at child 1, so the index in SHEET_ITEMS is shifted by one.
        sheetRows().getChildAt(1 + MainActivity.SHEET_ITEMS.indexOf(R.string.multi_select)).performClick()
        row(1).performClick()
        assertEquals(main.getString(R.string.selected_n, 2), main.b.selectionInfo.text.toString())
        // With the MP3 renamed away, the server answers its request with HTTP 404, so exactly one
        // of the two downloads fails.
        File(catalog, "Ed - Rain Song.mp3").renameTo(File(catalog, "gone"))
        // The first download opens a dialog asking where to save; its neutral button sends files
        // to the media store's Music/PelneVelPlayer folder, as the later file checks show.
        main.b.downloadSelBtn.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        // Two entries with none running means both have ended, one done and one failed.
        idleUntil("downloads") { DownloadQueue.state.value.size == 2 && DownloadQueue.state.value.none { it.running } }
        assertEquals(View.VISIBLE, main.b.normalBar.visibility)
        assertEquals(View.VISIBLE, main.b.queueBtn.visibility)

        // The saved name swaps the catalogue's "Artist - Title" into "Title-Artist": "Di - Blue
        // Rain.flac" becomes "Blue Rain-Di.flac".
        val flac = File(FileMediaStore.root, "Music/PelneVelPlayer/Blue Rain-Di.flac")
        val done = DownloadQueue.state.value.single { it.status == DownloadQueue.Status.DONE }
        val tags = FfAudio.tags(main, done.uri.toString())!!
        assertEquals("Blue Rain", tags.title)
        assertEquals("Di", tags.artist)
        // The track has no lyrics of its own, so the saved file is expected to carry the
        // placeholder text.
        assertEquals(MetaEnricher.PLACEHOLDER_LYRICS, LocalLyrics.read(main, done.uri!!))
        assertTrue(flac.isFile)

        // The queue panel shows each status; the failed one is retried once its file is back.
        main.b.queueBtn.performClick()
        idleUntil("queue panel") { sheetRows().childCount > 2 }
        // Child 0 of the panel is skipped; each status row is a LinearLayout whose first child is
        // its status text, and any other children are dropped.
        val texts = (1 until sheetRows().childCount).map { (sheetRows().getChildAt(it) as? LinearLayout)?.getChildAt(0) }
            .filterIsInstance<TextView>().map { it.text.toString() }
        assertTrue(texts.toString(), texts.any { it.endsWith(main.getString(R.string.st_done)) })
        assertTrue(texts.toString(), texts.any { it.contains("HTTP 404") })
        // The file is restored before the retry so that the second request finds it and succeeds.
        File(catalog, "gone").renameTo(File(catalog, "Ed - Rain Song.mp3"))
        val failed = (1 until sheetRows().childCount).map { sheetRows().getChildAt(it) }
            .filterIsInstance<LinearLayout>().single { (it.getChildAt(0) as TextView).text.contains("HTTP 404") }
        // Child 1 of a status row is its action button, which retries a failed task.
        failed.getChildAt(1).performClick()
        idleUntil("retry") { DownloadQueue.state.value.all { it.status == DownloadQueue.Status.DONE } }
        assertTrue(File(FileMediaStore.root, "Music/PelneVelPlayer/Rain Song-Ed.mp3").isFile)
    }

    @Test
    fun theFirstDownloadAsksForAFolderAndTheFileLandsThere() {
        useThisTestsApp()
        val tree = FileDocuments.install(tmp.newFolder("picked"))
        server = catalogServer(tmp.newFolder("catalog"))
        importPlugin()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.searchFor("sun")
        main.downloadTracks(main.adapter.snapshot())
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val pick = shadowOf(main).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.action)
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(tree))
        idleUntil("download") { DownloadQueue.state.value.singleOrNull()?.status == DownloadQueue.Status.DONE }
        assertTrue(File(tmp.root, "picked/Red Sun-Cy.wav").isFile)
    }

    @Test
    fun aRunningDownloadStopsWhenCancelledAndTheOthersGoOn() {
        val catalog = catalogWithAStore()
        // Growing the first WAV to 200 MiB (200 shl 20 = 209,715,200 bytes) keeps its download
        // running long enough to be cancelled part-way.
        RandomAccessFile(writeWav(File(catalog, "Fay - Big Rain.wav")), "rw").use { it.setLength(200L shl 20) }
        writeWav(File(catalog, "Gus - Rain Dance.wav"))
        importPlugin()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.searchFor("rain")
        main.downloadTracks(main.adapter.snapshot())
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        idleUntil("queue button") { main.b.queueBtn.visibility == View.VISIBLE }
        main.b.queueBtn.performClick()
        fun big() = (1 until sheetRows().childCount).map { sheetRows().getChildAt(it) }.filterIsInstance<LinearLayout>()
            .single { (it.getChildAt(0) as TextView).text.contains("Big Rain") }
        // Formatting the progress string with 0 and cutting at the "0" leaves the text before the
        // number, so any progress value matches.
        val downloading = main.getString(R.string.st_downloading, 0).substringBefore("0")
        idleUntil("downloading") { (big().getChildAt(0) as TextView).text.contains(downloading) }
        big().getChildAt(1).performClick()

        idleUntil("the other one") { DownloadQueue.state.value.any { it.status == DownloadQueue.Status.DONE } }
        // A cancelled task must remove its partial file from the cache folder, so no ".part" file
        // may remain.
        idleUntil("stopped") { main.cacheDir.listFiles()!!.none { it.name.endsWith(".part") } }
        assertTrue((big().getChildAt(0) as TextView).text.endsWith(main.getString(R.string.st_cancelled)))
        assertEquals(main.getString(R.string.retry), (big().getChildAt(1) as TextView).text.toString())
        // Only the uncancelled track reaches the store; the cancelled one leaves no file there.
        assertEquals(listOf("Rain Dance-Gus.wav"), File(FileMediaStore.root, "Music/PelneVelPlayer").list()!!.toList())
    }

    @Test
    fun aDownloadCancelledAndRetriedAtOnceIsFetchedAndSavedOnce() {
        RandomAccessFile(writeWav(File(catalogWithAStore(), "Fay - Big Rain.wav")), "rw").use { it.setLength(200L shl 20) }
        importPlugin()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.searchFor("rain")
        main.downloadTracks(main.adapter.snapshot())
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        // The task must be mid-download when it is cancelled and retried at once.
        idleUntil("downloading") { DownloadQueue.state.value.singleOrNull()?.status == DownloadQueue.Status.DOWNLOADING }
        val key = DownloadQueue.state.value.single().key
        DownloadQueue.cancel(key)
        DownloadQueue.retry(key)
        // a second run would save to the same name, which the store refuses: the task would end failed
        idleUntil("saved") { DownloadQueue.state.value.single().status == DownloadQueue.Status.DONE && main.cacheDir.listFiles()!!.none { it.name.endsWith(".part") } }
    }
}

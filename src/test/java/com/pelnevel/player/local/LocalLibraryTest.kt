package com.pelnevel.player.local

import com.pelnevel.player.model.Track
import com.pelnevel.player.writeWav
import com.pelnevel.player.prefs.AppPrefs
import com.pelnevel.player.tag.FlacTagger
import host.FileDocuments
import host.FileMediaStore
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LocalLibraryTest {
    @get:Rule val tmp = TemporaryFolder()
    private val ctx = RuntimeEnvironment.getApplication()

    @Test
    fun scanSkipsCopiesSortsAndFeedsSearchRowsAndDeletes() = runBlocking {
        FileMediaStore.root = tmp.newFolder("storage")
        // The provider is registered under the media authority, and its scan indexes the files
        // written before the scan is called.
        val store = Robolectric.setupContentProvider(FileMediaStore::class.java, "media")
        // The same exotic file in both folders (same name and size) is listed once.
        for (dir in listOf("Music/PelneVelPlayer", "Music/24bit")) writeWav(File(File(FileMediaStore.root, dir).apply { mkdirs() }, "Deep.aiff"))
        writeWav(File(FileMediaStore.root, "Music/PelneVelPlayer/bo.wav"))
        writeWav(File(FileMediaStore.root, "Music/PelneVelPlayer/Abc.wav"))
        // This file sits outside the Music folders and does not appear in the results.
        writeWav(File(FileMediaStore.root, "Download/elsewhere.wav").apply { parentFile!!.mkdirs() })
        store.scan(ctx)

        val found = LocalLibrary.scan(ctx)
        // Names drop their extensions and sort without regard to case, giving Abc, bo, Deep where
        // a plain sort would put bo last.
        assertEquals(listOf("Abc", "bo", "Deep"), found.map { it.track.name })

        val online = Track("x1", "ABC", "", "", "http://cover", source = "stub.catalog")
        val other = Track("x2", "Nope", "", "", "")
        // withLocal matches against the cached scan without regard to case. ABC finds Abc and
        // takes its local Uri but keeps the online cover, while Nope has no file and its localUri
        // stays empty.
        val (matched, unmatched) = LocalLibrary.withLocal(listOf(online, other))
        assertEquals(found[0].track.localUri, matched.localUri)
        assertEquals("http://cover", matched.cover)
        assertEquals("", unmatched.localUri)

        assertTrue(LocalLibrary.delete(ctx, found[1].track))
        assertFalse(File(FileMediaStore.root, "Music/PelneVelPlayer/bo.wav").exists())
        assertEquals(listOf("Abc", "Deep"), LocalLibrary.cachedTracks().map { it.name })
    }

    @Test
    fun aPickedFolderIsScannedInsteadOfTheMediaStore() = runBlocking {
        val folder = tmp.newFolder("picked")
        // With a download tree set, the scan walks that folder and its subfolders and leaves out
        // the text file.
        AppPrefs.setDownloadTree(ctx, FileDocuments.install(folder), "picked")
        writeWav(File(folder, "Zed.wav"))
        writeWav(File(File(folder, "more").apply { mkdirs() }, "Amy.wav"))
        File(folder, "notes.txt").writeText("not audio")
        // Two albums, each with a "01.flac" of its own cover
        val cover = LocalLibraryTest::class.java.getResourceAsStream("/audio/cover.png")!!.readBytes()
        // B's picture gets one extra zero byte, so the two saved covers differ in length.
        for ((album, picture) in listOf("A" to cover, "B" to cover + 0)) File(File(folder, album).apply { mkdirs() }, "01.flac").apply {
            writeBytes(LocalLibraryTest::class.java.getResourceAsStream("/audio/tone.flac")!!.readBytes())
            FlacTagger.write(this, mapOf("TITLE" to album), picture, "image/png")
        }
        val found = LocalLibrary.scan(ctx)
        assertEquals(listOf("A", "Amy", "B", "Zed"), found.map { it.track.name })
        // Each single-letter track points to its own cover file, as the differing lengths show.
        assertEquals(listOf(cover.size, cover.size + 1), found.filter { it.track.name.length == 1 }.map { File(it.track.cover).length().toInt() })
        // Clears the picked-tree setting.
        AppPrefs.setDownloadTree(ctx, null, null)
    }
}

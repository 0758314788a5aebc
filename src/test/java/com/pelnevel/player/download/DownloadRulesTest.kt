/*
 * Covers rules around downloads: which lyrics the metadata builder picks, how the download queue
 * handles failure, cancel, retry and clearing, tag writing and reading for MP3 and FLAC, and the
 * names and MIME types of saved files. Most checks call the helpers directly. The queue test
 * instead runs the real DownloadQueue against this test's Application and polls its state flow.
 */
package com.pelnevel.player.download

import android.net.Uri
import com.pelnevel.player.audio.FfAudio
import com.pelnevel.player.idleUntil
import com.pelnevel.player.useThisTestsApp
import com.pelnevel.player.lyrics.LocalLyrics
import com.pelnevel.player.lyrics.LyricLine
import com.pelnevel.player.lyrics.LyricsOverride
import com.pelnevel.player.lyrics.LyricsRepo
import com.pelnevel.player.model.Quality
import com.pelnevel.player.model.StreamInfo
import com.pelnevel.player.model.Track
import com.pelnevel.player.tag.FlacTagger
import com.pelnevel.player.tag.Id3Tagger
import com.pelnevel.player.tag.TagUpdater
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DownloadRulesTest {
    @get:Rule val tmp = TemporaryFolder()
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * Only the title varies; the artist is always Ann, which matches the overrides stored below.
     */
    private fun stream(name: String) = StreamInfo("http://x/a.flac", name, "Ann", "", "", "", "", "")

    @Test
    fun lyricsComeFromTheOverrideElseThePlaceholder() = runBlocking {
        LyricsOverride.put(ctx, "Moon", "Ann", "[00:01.00]picked line")
        // An override stored for this title and artist replaces the lyrics, and a title without an
        // override gets the placeholder.
        assertEquals("[00:01.00]picked line", MetaEnricher.build(ctx, stream("Moon"), Quality.current(ctx), "1").lyrics)
        assertEquals(MetaEnricher.PLACEHOLDER_LYRICS, MetaEnricher.build(ctx, stream("Sun"), Quality.current(ctx), "2").lyrics)
        // lyrics loaded once, then picked by the user: the pick shows
        LyricsRepo.load("Sun", "Ann")
        LyricsOverride.put(ctx, "Sun", "Ann", "[00:02.00]picked later")
        // The timestamp [00:02.00] is parsed to 2000 ms.
        assertEquals(listOf(LyricLine(2000, "picked later")), LyricsRepo.load("Sun", "Ann"))
    }

    @Test
    fun theQueueRetriesFailuresKeepsThemOnCancelAndClearsOnlyFinished() {
        useThisTestsApp()
        // No plugin is imported in this test, so the job ends in FAILED.
        val key = DownloadQueue.enqueue(Track("1", "Moon", "Ann", "", ""), Quality.current(ctx))
        fun status() = DownloadQueue.state.value.single { it.key == key }.status
        idleUntil("no plugin") { status() == DownloadQueue.Status.FAILED }
        // Cancelling a failed job keeps it in the list as FAILED, and retry runs it again to the
        // same end. Only then does clearFinished leave an empty state.
        DownloadQueue.cancel(key)
        assertEquals(DownloadQueue.Status.FAILED, status())
        DownloadQueue.retry(key)
        idleUntil("retried") { status() == DownloadQueue.Status.FAILED }
        DownloadQueue.clearFinished()
        assertEquals(emptyList<DownloadQueue.Snapshot>(), DownloadQueue.state.value)
    }

    @Test
    fun tagsRoundTripThroughMp3AndFlac() {
        val tags = mapOf("TITLE" to "Moon", "ARTIST" to "Ann", "LYRICS" to "[00:01.00]la")
        for (name in listOf("tone.mp3", "tone.flac")) {
            val f = tmp.newFile(name).apply { writeBytes(DownloadRulesTest::class.java.getResourceAsStream("/audio/$name")!!.readBytes()) }
            // Each format has its own writer, here given no cover and an empty MIME type; the
            // lyrics and the title are then read back through the app's own readers.
            if (name.endsWith("mp3")) Id3Tagger.write(f, tags, null, "") else FlacTagger.write(f, tags, null, "")
            assertEquals("[00:01.00]la", LocalLyrics.read(ctx, Uri.fromFile(f)))
            assertEquals("Moon", FfAudio.tags(ctx, Uri.fromFile(f).toString())!!.title)
        }
    }

    @Test
    fun lyricsWrittenIntoAnMp3KeepItsOtherFramesAndCover() {
        fun frame(id: String, vararg parts: ByteArray): ByteArray {
            val body = parts.reduce(ByteArray::plus)
            // The size goes out as synchsafe bytes of seven bits each, so a body of 300 bytes
            // becomes 0, 0, 2 and 44, followed by two zero flag bytes.
            return id.toByteArray() + byteArrayOf(0, (body.size shr 14).toByte(), (body.size shr 7 and 0x7F).toByte(), (body.size and 0x7F).toByte(), 0, 0) + body
        }
        fun b(vararg v: Int) = v.map { it.toByte() }.toByteArray()
        val cover = javaClass.getResourceAsStream("/audio/cover.png")!!.readBytes()
        // Drops the resource's own ID3 tag, which is the 10-byte header plus the size taken from
        // the header's last two size bytes, and leaves the bare audio.
        val mp3 = javaClass.getResourceAsStream("/audio/tone.mp3")!!.readBytes().let { it.copyOfRange(10 + (it[8].toInt() shl 7) + it[9], it.size) }
        // ID3v2.4 (synchsafe frame sizes): a cover over 127 bytes with a UTF-16 description, a UTF-8 title,
        // a UTF-16 big-endian artist and a comment
        val frames = frame("APIC", b(1), "image/png".toByteArray(), b(0, 3, 0xFF, 0xFE, 0, 0), cover) +
            frame("TIT2", b(3), "Moon".toByteArray()) + frame("TPE1", b(1, 0xFE, 0xFF), "Ann".toByteArray(Charsets.UTF_16BE)) +
            frame("COMM", b(0), "eng".toByteArray(), b(0), "a note".toByteArray())
        // Builds a version 4 tag header with the frames' total size in synchsafe form, then
        // appends the frames and the bare audio.
        val f = tmp.newFile("a.mp3").apply { writeBytes("ID3".toByteArray() + b(4, 0, 0, 0, 0, frames.size shr 7, frames.size and 0x7F) + frames + mp3) }
        // Only lyrics are passed, so the title, artist, comment and cover must survive the
        // rewrite.
        assertTrue(TagUpdater.updateFile(f, "mp3", "[00:01.00]la"))
        assertEquals("[00:01.00]la", LocalLyrics.read(ctx, Uri.fromFile(f)))
        val tags = FfAudio.tags(ctx, Uri.fromFile(f).toString())!!
        assertEquals(listOf("Moon", "Ann", "a note"), listOf(tags.title, tags.artist, tags.comment))
        assertArrayEquals(cover, tags.cover)
        // no title: nothing is written, and that is not reported as done
        assertFalse(TagUpdater.updateFile(tmp.newFile("b.mp3").apply { writeBytes(mp3) }, "mp3", "[00:01.00]la"))
    }

    @Test
    fun savedNamesAndMimeTypes() {
        assertEquals("AC_DC", DownloadStore.safeName(" AC/DC "))
        assertEquals("未知", DownloadStore.safeName("  "))
        assertEquals("audio/flac", DownloadStore.mimeOf("FLAC"))
        assertEquals("audio/mpeg", DownloadStore.mimeOf("mp3"))
        assertEquals("audio/*", DownloadStore.mimeOf("dsf"))
    }
}

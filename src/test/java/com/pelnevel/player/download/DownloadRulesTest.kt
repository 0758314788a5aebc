package com.pelnevel.player.download

import android.net.Uri
import com.pelnevel.player.audio.FfAudio
import com.pelnevel.player.idleUntil
import com.pelnevel.player.useThisTestsApp
import com.pelnevel.player.lyrics.LocalLyrics
import com.pelnevel.player.lyrics.LyricsOverride
import com.pelnevel.player.model.Quality
import com.pelnevel.player.model.StreamInfo
import com.pelnevel.player.model.Track
import com.pelnevel.player.tag.FlacTagger
import com.pelnevel.player.tag.Id3Tagger
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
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
    private fun stream(name: String) = StreamInfo("http://x/a.flac", name, "Ann", "", "", "", "", "")

    @Test
    fun lyricsComeFromTheOverrideElseThePlaceholder() = runBlocking {
        LyricsOverride.put(ctx, "Moon", "Ann", "[00:01.00]picked line")
        assertEquals("[00:01.00]picked line", MetaEnricher.build(ctx, stream("Moon"), Quality.current(ctx), "1").lyrics)
        assertEquals(MetaEnricher.PLACEHOLDER_LYRICS, MetaEnricher.build(ctx, stream("Sun"), Quality.current(ctx), "2").lyrics)
    }

    @Test
    fun theQueueRetriesFailuresKeepsThemOnCancelAndClearsOnlyFinished() {
        useThisTestsApp()
        val key = DownloadQueue.enqueue(Track("1", "Moon", "Ann", "", ""), Quality.current(ctx))
        fun status() = DownloadQueue.state.value.single { it.key == key }.status
        idleUntil("no plugin") { status() == DownloadQueue.Status.FAILED }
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
            if (name.endsWith("mp3")) Id3Tagger.write(f, tags, null, "") else FlacTagger.write(f, tags, null, "")
            assertEquals("[00:01.00]la", LocalLyrics.read(ctx, Uri.fromFile(f)))
            assertEquals("Moon", FfAudio.tags(ctx, Uri.fromFile(f).toString())!!.title)
        }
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

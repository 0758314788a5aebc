/*
 * Checks the FfAudio decoder and its helpers on small FLAC and MP3 test resources. The tests cover
 * tags and embedded covers, probing a header held in memory, the local format summary, decoding at
 * the source format or a requested one with seeking, refusal of unusable inputs, and PcmHeader's
 * format reading. Each resource is first copied into the cache folder, so it is opened by path or
 * by file Uri the way a local track is.
 */
package com.pelnevel.player.audio

import android.net.Uri
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FfAudioTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val cover = javaClass.getResourceAsStream("/audio/cover.png")!!.readBytes()

    /** A test resource copied to a real file, as a local track would be. */
    private fun file(name: String) = File(ctx.cacheDir, name).also {
        it.writeBytes(javaClass.getResourceAsStream("/audio/$name")!!.readBytes())
    }

    /**
     * Reads until FfAudio.read returns 0, fails the test on a negative return, and gives the total
     * number of bytes decoded.
     */
    private fun readAll(t: FfAudio.Track): Long {
        val buf = ByteArray(32768)
        var total = 0L
        while (true) {
            val n = FfAudio.read(t, buf)
            assertTrue(n >= 0)
            if (n == 0) return total
            total += n
        }
    }

    @Test
    fun readsTagsAndCoverOfFlacAndMp3() {
        // tags accepts either a file Uri string, as here, or a plain path, as the MP3 below shows.
        val flac = FfAudio.tags(ctx, Uri.fromFile(file("tone.flac")).toString())!!
        assertEquals(listOf("Flac Song", "Ann", "Tests", "2024", "3", "Pop"),
            listOf(flac.title, flac.artist, flac.album, flac.date, flac.track, flac.genre))
        assertArrayEquals(cover, flac.cover)
        assertEquals("image/png", flac.coverMime)

        val mp3 = FfAudio.tags(ctx, file("tone.mp3").path)!!
        assertEquals(listOf("Mp3 Song", "Bo", "Tests"), listOf(mp3.title, mp3.artist, mp3.album))
        assertArrayEquals(cover, mp3.cover)
    }

    @Test
    fun probesAHeadInMemory() {
        val head = FfAudio.probeMem(file("tone.mp3").readBytes())!!
        assertEquals("Mp3 Song", head.title)
        assertEquals(44100, head.rateHz)
        assertEquals(1, head.channels)
        assertEquals(64, head.kbps)
        assertTrue(head.durationMs in 1900..2100)
        assertArrayEquals(cover, head.cover)
        // A buffer of eight zero bytes yields null rather than a head.
        assertNull(FfAudio.probeMem(ByteArray(8)))
    }

    @Test
    fun localSpecComesFromTheSourceStream() {
        val info = LocalAudioInfo.read(ctx, Uri.fromFile(file("tone.flac")))!!
        assertEquals(16, info.bits)
        assertEquals(44100, info.rateHz)
        assertEquals("16bit · 44.1kHz", LocalAudioInfo.format(info).substringBeforeLast(" · "))
    }

    @Test
    fun decodesAtTheSourceFormatOrTheAskedOneAndSeeks() {
        val path = file("tone.flac").path
        // A rate and sample width of 0 keep the source format, 44100 Hz stereo at 2 bytes a
        // sample. The 2000 ms tone therefore decodes to 2 × 44100 × 4 = 352800 bytes, and after a
        // seek to 1500 ms the remaining 500 ms gives 88200 bytes.
        val t = FfAudio.open(ctx, path, 0, 0)!!
        assertEquals(listOf(44100, 2, 16, 44100, 2, 2), listOf(t.srcRate, t.srcChannels, t.srcBits, t.outRate, t.outChannels, t.outBytes))
        assertEquals(2000L, t.durationMs)
        assertEquals(2L * 44100 * 4, readAll(t))
        assertTrue(FfAudio.seek(t, 1500))
        assertEquals(44100L * 4 / 2, readAll(t))
        FfAudio.close(t)

        // Asking for 48000 Hz at 3 bytes a sample resamples. From 1000 ms the remaining second of
        // stereo is 48000 × 6 = 288000 bytes, within 600 bytes (100 frames). skipTo returns 0
        // inside the track and 1 for 5000 ms, past its end.
        val r = FfAudio.open(ctx, path, 48000, 3)!!
        assertEquals(listOf(48000, 3), listOf(r.outRate, r.outBytes))
        assertEquals(0, FfAudio.skipTo(r, 1000))
        val rest = readAll(r)
        assertTrue("$rest", rest in (48000L * 6 - 600)..(48000L * 6 + 600))
        assertEquals(1, FfAudio.skipTo(r, 5000))
        FfAudio.close(r)
    }

    @Test
    fun refusesMissingFilesOtherSchemesAndShortBuffers() {
        assertNull(FfAudio.open(ctx, File(ctx.cacheDir, "none.flac").path, 0, 0))
        assertNull(FfAudio.open(ctx, "http://127.0.0.1/tone.flac", 0, 0))
        assertNull(FfAudio.tags(ctx, "smb://host/tone.flac"))
        val t = FfAudio.open(ctx, file("tone.mp3").path, 0, 0)
        assertNotNull(t)
        // A 1-byte buffer gets -1 and leaves a message in lastError, and the track stays usable
        // for the next read.
        assertEquals(-1, FfAudio.read(t!!, ByteArray(1)))
        assertTrue(FfAudio.lastError(t).isNotBlank())
        assertEquals(8, FfAudio.read(t, ByteArray(8), 4096))
        FfAudio.close(t)
    }

    @Test
    fun pcmHeaderReadsTheFormatOfFlacAndAiff() {
        // The same Info must come both from the FLAC stream and from the hand-built AIFF header
        // below.
        assertEquals(PcmHeader.Info(44100, 2, 16, 2), PcmHeader.info(ctx, file("tone.flac").path))
        // FORM/AIFF with a COMM chunk: 2 channels, 0 frames, 16 bits, 44100 Hz as an 80-bit float
        val aiff = File(ctx.cacheDir, "tone.aiff").apply { writeBytes(("FORM\u0000\u0000\u0000\u0026AIFFCOMM\u0000\u0000\u0000\u0012" +
            "\u0000\u0002\u0000\u0000\u0000\u0000\u0000\u0010\u0040\u000e\u00ac\u0044").toByteArray(Charsets.ISO_8859_1) + ByteArray(6)) }
        assertEquals(PcmHeader.Info(44100, 2, 16, 2), PcmHeader.info(ctx, aiff.path))
    }
}

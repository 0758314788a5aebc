/*
 * Checks PlayQueue's stepping rules with a real ExoPlayer: next and prev stop at the ends except
 * in repeat mode 2, shuffle always moves off the current track, and insertNext places a track
 * right after the current one. PlayQueue and PlayRepeat keep state between tests, so each test
 * releases its player and then resets both.
 */
package com.pelnevel.player.audio

import androidx.media3.exoplayer.ExoPlayer
import com.pelnevel.player.model.Track
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PlayQueueTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val player = ExoPlayer.Builder(ctx).build()
    /**
     * The id becomes the player's media id, which the wrap-around check reads back.
     */
    private fun track(n: Int) = Track("t$n", "Song $n", "A", "", "", localUri = "file:///music/$n.wav")

    @After fun tearDown() { player.release(); PlayQueue.clear(); PlayRepeat.set(0) }

    @Test
    fun nextAndPreviousStopAtTheEndsUnlessRepeatAll() = runBlocking {
        PlayQueue.set(listOf(track(0), track(1), track(2)), 2)
        // In modes 0 and 1, next from the last of three tracks returns false and leaves the index
        // at 2.
        for (mode in listOf(0, 1)) {
            PlayRepeat.set(mode)
            assertFalse(PlayQueue.next(ctx, player))
            assertEquals(2, PlayQueue.currentIndex)
        }
        PlayRepeat.set(2)
        assertTrue(PlayQueue.next(ctx, player))
        assertEquals(0, PlayQueue.currentIndex)
        assertEquals("t0", player.currentMediaItem!!.mediaId)

        PlayRepeat.set(1)
        assertFalse(PlayQueue.prev(ctx, player))
        PlayRepeat.set(2)
        assertTrue(PlayQueue.prev(ctx, player))
        assertEquals(2, PlayQueue.currentIndex)
    }

    @Test
    fun shuffleNeverPicksTheCurrentTrack() = runBlocking {
        PlayQueue.set(listOf(track(0), track(1)), 0)
        player.shuffleModeEnabled = true
        // With two tracks, every shuffled step must land on the other track, so the ten steps
        // alternate.
        repeat(10) {
            val before = PlayQueue.currentIndex
            assertTrue(PlayQueue.next(ctx, player))
            assertNotEquals(before, PlayQueue.currentIndex)
        }
    }

    @Test
    fun insertNextGoesRightAfterTheCurrentTrack() {
        // On an empty queue the inserted track goes to index 0.
        assertEquals(0, PlayQueue.insertNext(track(9)))
        PlayQueue.set(listOf(track(0), track(1), track(2)), 1)
        assertEquals(2, PlayQueue.insertNext(track(9)))
        assertEquals(listOf("t0", "t1", "t9", "t2"), PlayQueue.snapshot().map { it.id })
        assertEquals("t1", PlayQueue.current!!.id)
    }
}

/*
 * Tests PlaylistStore in the app's files folder: add counts only tracks new by source and id,
 * blank names fall back, a failed write returns false or 0 and keeps the saved lists, and a
 * truncated file reads as no playlists.
 */
package com.pelnevel.player.store

import com.pelnevel.player.model.Track
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PlaylistStoreTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private fun track(id: String, source: String) = Track(id, "Song $id", "A", "", "", source = source)

    @Test
    fun aTrackCountsOnceBySourceAndId() {
        val p = PlaylistStore.create(ctx, "Mix")
        // Three tracks, two distinct by source and id: x/1 and y/1 go in, the second x/1 does not,
        // and add returns 2.
        assertEquals(2, PlaylistStore.add(ctx, p.id, listOf(track("1", "x"), track("1", "y"), track("1", "x"))))
        assertEquals(0, PlaylistStore.add(ctx, p.id, listOf(track("1", "y"))))
        assertEquals(0, PlaylistStore.add(ctx, "no such id", listOf(track("2", "x"))))
        assertEquals(listOf("x", "y"), PlaylistStore.list(ctx).single().tracks.map { it.source })
    }

    @Test
    fun blankNamesGiveTheDefaultOrKeepTheOldName() {
        val p = PlaylistStore.create(ctx, "  ")
        assertEquals("未命名歌单", p.name)
        PlaylistStore.rename(ctx, p.id, "Road")
        PlaylistStore.rename(ctx, p.id, " ")
        assertEquals("Road", PlaylistStore.list(ctx).single().name)
    }

    @Test
    fun aFailedWriteIsReportedAndKeepsThePlaylists() {
        val p = PlaylistStore.create(ctx, "Mix")
        // A directory at the temp file's path makes writing it fail.
        File(ctx.filesDir, "playlists.json.tmp").mkdirs()   // the file can't be written
        assertEquals(false, PlaylistStore.rename(ctx, p.id, "Road"))
        assertEquals(0, PlaylistStore.add(ctx, p.id, listOf(track("1", "x"))))
        // The name read back is still Mix, so the failed rename left the stored list as it was.
        assertEquals(listOf("Mix"), PlaylistStore.list(ctx).map { it.name })
    }

    @Test
    fun aCorruptFileReadsAsNoPlaylists() {
        File(ctx.filesDir, "playlists.json").writeText("{\"playlists\": [")
        assertEquals(emptyList<Playlist>(), PlaylistStore.list(ctx))
    }
}

/*
 * Keeps a process-wide in-memory track list and current index, and loads the current entry into
 * the given Media3 Player. set, insertNext and clear change the list; playAt, next and prev move
 * the index and then call playCurrent. playCurrent plays local tracks directly and resolves
 * network tracks through Providers on the IO dispatcher. Both paths store quality, format, size
 * and id in the metadata extras under the EXTRA_ keys. Each play method returns false when there
 * is nothing it can play.
 */
package com.pelnevel.player.audio

import android.content.Context
import android.net.Uri
import android.os.Bundle
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import com.pelnevel.player.model.Quality
import com.pelnevel.player.model.StreamInfo
import com.pelnevel.player.model.Track
import com.pelnevel.player.plugin.Providers
import java.io.File
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 内存播放队列（单例）。
 *
 * 网络歌曲播放时把 [com.pelnevel.player.model.StreamInfo] 的关键字段打成
 * MediaMetadata extras + MediaItem mediaId，可从 MediaMetadata.extras / mediaId
 * 读到画质/格式/大小/id。
 */
object PlayQueue {
    /**
     * Always replaced by a new list and never changed in place, so a list returned by snapshot is
     * not affected by later edits.
     */
    private var items: List<Track> = emptyList()
    /**
     * -1 means there is no current track, and current then returns null through getOrNull.
     */
    private var index = -1

    val size get() = items.size
    val currentIndex get() = index
    /** 队列快照，只读。 */
    fun snapshot(): List<Track> = items
    /** 以给定列表和起始索引整体建队列，索引截到有效范围内。 */
    fun set(list: List<Track>, start: Int) {
        items = list.toList()
        // For example, start 7 on 3 tracks gives 2, and start -4 gives 0. An empty list also gives
        // 0, but current is still null.
        index = start.coerceIn(0, (items.size - 1).coerceAtLeast(0))
    }
    /** 清空队列。 */
    fun clear() { items = emptyList(); index = -1 }
    /** 把一首歌紧挨当前播放项插队（不覆盖队列），返回插入位置的索引。 */
    fun insertNext(track: Track): Int {
        if (items.isEmpty()) { items = listOf(track); index = 0; return 0 }
        // With index -1 and a non-empty list this gives 0. The coerce keeps at within 0..size,
        // which is the range add accepts.
        val at = (index + 1).coerceIn(0, items.size)
        val mut = items.toMutableList(); mut.add(at, track); items = mut
        return at
    }

    val current: Track? get() = items.getOrNull(index)

    /** 解析并播放队列 [index] 处。网络曲在 IO 线程里解析，本地曲直接播放。 */
    suspend fun playCurrent(ctx: Context, player: Player): Boolean {
        val t = current ?: return false
        if (t.isLocal) { return playLocal(player, t) }
        val q = qualityFor(ctx, t)
        val info = withContext(Dispatchers.IO) { Providers.resolve(ctx, t, q) }
        // setMediaItem replaces whatever the player held, so the player only ever has one item and
        // the queue does the advancing itself.
        player.setMediaItem(buildItem(t, info))
        player.prepare(); player.play()
        return true
    }

    private fun buildItem(t: Track, info: StreamInfo): MediaItem {
        // Fields left blank in the resolved info fall back to the track's own values.
        val meta = MediaMetadata.Builder()
            .setTitle(info.name.ifBlank { t.name })
            .setArtist(info.artist.ifBlank { t.artist })
            .setAlbumTitle(info.album.ifBlank { t.album })

        val extras = Bundle().apply {
            // Blank quality is stored as 在线, the network counterpart of the 本地 used for local
            // tracks.
            putString(EXTRA_QUALITY, info.quality.ifBlank { "在线" })
            putString(EXTRA_FORMAT, info.format)
            putString(EXTRA_SIZE, info.size)
            putString(EXTRA_ID, t.id)
        }
        meta.setExtras(extras)

        if (info.cover.isNotEmpty()) meta.setArtworkUri(Uri.parse(info.cover))

        return MediaItem.Builder()
            .setUri(info.url)
            .setMediaId(t.id)
            .setMediaMetadata(meta.build())
            .build()
    }

    /** 强制重解析当前曲（force=true），保留当前播放位置。 */
    suspend fun replayForce(ctx: Context, player: Player): Boolean {
        val t = current ?: return false
        if (t.isLocal) return playLocal(player, t)
        val q = qualityFor(ctx, t)
        val info = withContext(Dispatchers.IO) { Providers.resolve(ctx, t, q, force = true) }
        // Read before the item is replaced. A negative position is clamped to 0.
        val pos = player.currentPosition.coerceAtLeast(0L)
        player.setMediaItem(buildItem(t, info), pos)
        player.prepare(); player.play()
        return true
    }

    /** 该曲的画质：歌曲级自带画质优先，否则取全局当前档（Quality.current）。 */
    private fun qualityFor(ctx: Context, t: Track): Quality =
        (t.quality.takeIf { it.isNotBlank() })?.let { Quality.byName(it) } ?: Quality.current(ctx)

    private fun playLocal(player: Player, t: Track): Boolean {
        val uri = Uri.parse(t.localUri)
        // For example, song.FLAC gives flac. A URI without a dot gives an empty format.
        val format = t.localUri.substringAfterLast('.', "").lowercase()

        val meta = MediaMetadata.Builder()
            .setTitle(t.name)
            .setArtist(t.artist)
            .setAlbumTitle(t.album)
            .setExtras(Bundle().apply {
                putString(EXTRA_QUALITY, "本地")
                putString(EXTRA_FORMAT, format)
                putString(EXTRA_SIZE, "")
                putString(EXTRA_ID, t.id)
            })
            .apply {
                val c = t.cover
                if (c.isNotBlank()) {
                    // A cover without one of these prefixes is treated as a plain file path.
                    setArtworkUri(if (c.startsWith("http") || c.startsWith("content:") || c.startsWith("file:") || c.startsWith("android.resource:")) Uri.parse(c) else Uri.fromFile(File(c)))
                }
            }
            .build()

        // setMediaItem returns Unit, so let turns the chain into true, and local playback always
        // reports success.
        return player.setMediaItem(
            MediaItem.Builder().setUri(uri).setMediaId(t.id).setMediaMetadata(meta).build()
        ).also { player.prepare(); player.play() }
        .let { true }
    }

    /** 显式跳到队列 i 处。i 越界返回 false。 */
    suspend fun playAt(ctx: Context, player: Player, i: Int): Boolean {
        if (i < 0 || i >= items.size) return false
        // index changes before playback, so it stays on i even if playCurrent fails.
        index = i
        return playCurrent(ctx, player)
    }

    /** 手动下一首：随机模式随机取一首（避开当前曲），否则按顺序 +1；到末尾时仅在模式 2 下回到开头。 */
    suspend fun next(ctx: Context, player: Player): Boolean {
        if (items.isEmpty()) return false
        if (player.shuffleModeEnabled && items.size > 1) {
            var i = index
            // Draws again until the result differs from index. The loop can end because size > 1;
            // for example, with 2 tracks and index 0 the only way out is 1.
            while (i == index) i = Random.nextInt(items.size)
            return playAt(ctx, player, i)
        }
        var i = index + 1
        if (i >= items.size) {
            // Only mode 2 wraps to the first track. In other modes it returns false and leaves
            // index unchanged.
            if (PlayRepeat.mode == 2) i = 0
            else return false
        }
        return playAt(ctx, player, i)
    }

    /** 手动上一首：到开头时仅在模式 2 下回到末尾。 */
    suspend fun prev(ctx: Context, player: Player): Boolean {
        if (items.isEmpty()) return false
        var i = index - 1
        if (i < 0) {
            // Only mode 2 wraps to the last track, for example index 0 of 5 goes to 4.
            if (PlayRepeat.mode == 2) i = items.size - 1
            else return false
        }
        return playAt(ctx, player, i)
    }

    // MediaItem 的 MediaMetadata.extras 中使用的 key。
    const val EXTRA_QUALITY = "quality"
    const val EXTRA_FORMAT = "format"
    const val EXTRA_SIZE = "size"
    const val EXTRA_ID = "id"
}

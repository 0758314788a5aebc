/*
 * Keeps a process-wide list of track download tasks keyed by short random ids, and runs them on
 * worker coroutines fed by an unbounded channel. enqueue and retry store an entry in the map under
 * lock and send a copy of it to the channel. Each worker skips entries cancelled or retried since
 * they were sent, then resolves the link, builds metadata and downloads, writing each step back
 * through update. Every change rebuilds the snapshot list on state, in insertion order. init must
 * run first: before it there is no scope or channel, so enqueue only stores the entry and nothing
 * ever runs it.
 */
package com.pelnevel.player.download

import android.content.Context
import android.net.Uri
import com.pelnevel.player.model.Quality
import com.pelnevel.player.model.StreamInfo
import com.pelnevel.player.model.Track
import com.pelnevel.player.plugin.PluginLimitException
import com.pelnevel.player.plugin.Providers
import com.pelnevel.player.prefs.AppPrefs
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// 批量下载队列：并发 AppPrefs.concurrency() 个下载
object DownloadQueue {

    enum class Status { WAITING, LINKING, DOWNLOADING, SAVING, DONE, FAILED, CANCELLED }

    data class Snapshot(
        val key: String,
        val title: String,
        val artist: String,
        val quality: String,
        val status: Status,
        val progress: Int,
        val error: String,
        val limited: Boolean,
        val uri: Uri?,
    ) {
        /**
         * Only these four states count as running; clearFinished keeps exactly these.
         */
        val running get() = status == Status.WAITING || status == Status.LINKING ||
            status == Status.DOWNLOADING || status == Status.SAVING
    }

    /**
     * Immutable: every change swaps in a copy, so the value a worker holds keeps the attempt it
     * started with and can be checked against the current entry.
     */
    private data class Task(
        val key: String,
        val track: Track,
        val quality: Quality,
        val status: Status = Status.WAITING,
        val progress: Int = 0,
        val error: String = "",
        val limited: Boolean = false,
        val uri: Uri? = null,
        val title: String = track.name,
        val artist: String = track.artist,
        val preUrl: String? = null,
        val preCover: String? = null,
        val preFormat: String? = null,
        val preSize: String? = null,
        val attempt: Int = 0,   // raised by retry, so an earlier run of the key can tell it is stale
    ) {
        val running get() = status == Status.WAITING || status == Status.LINKING ||
            status == Status.DOWNLOADING || status == Status.SAVING

        /** Whether the run of [t] may still go on: this entry is neither cancelled nor retried since. */
        fun liveFor(t: Task) = status != Status.CANCELLED && attempt == t.attempt
    }

    private val lock = Any()
    /**
     * LinkedHashMap keeps enqueue order in the published list, and retry replacing a value keeps
     * the entry's position.
     */
    private val tasks = LinkedHashMap<String, Task>()
    private val _state = MutableStateFlow<List<Snapshot>>(emptyList())
    val state: StateFlow<List<Snapshot>> = _state.asStateFlow()

    /** 限额熔断回调 */
    @Volatile var onLimit: (() -> Unit)? = null

    private var appCtx: Context? = null
    private var scope: CoroutineScope? = null
    private var channel: Channel<Pair<String, Task>>? = null
    /**
     * Only ever grows, so lowering the concurrency setting later leaves the extra workers running.
     */
    private var workers = 0
    private val linkMutex = Mutex()   // 解析链接串行

    fun init(ctx: Context) {
        // A second call is a no-op, so scope and channel are created once.
        if (scope != null) return
        appCtx = ctx.applicationContext
        scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        channel = Channel(Channel.UNLIMITED)
        ensureWorkers()
    }

    private fun ensureWorkers() {
        val concurrency = appCtx?.let { AppPrefs.concurrency(it) } ?: 3
        val sc = scope ?: return
        val ch = channel ?: return
        // Example: setting 5 with 3 workers launches 2 more; setting 2 launches none.
        val needed = concurrency - workers
        repeat(needed.coerceAtLeast(0)) {
            workers++
            sc.launch {
                // Suspends while the channel is empty.
                for ((key, task) in ch) {
                    // A task cancelled while still queued is skipped here. Its CANCELLED entry
                    // stays in the list. So is an entry that a retry has queued again.
                    if (current(key)?.liveFor(task) == false) continue
                    runTask(key, task)
                }
            }
        }
    }

    /**
     * 入队。[preUrl] 非空表示已解析链接：跳过解析直接下载。
     * 否则入队后由 worker 异步解析。
     */
    fun enqueue(
        track: Track,
        quality: Quality,
        preUrl: String? = null,
        preCover: String? = null,
        preFormat: String? = null,
        preSize: String? = null,
    ): String {
        // The first eight characters of a random UUID serve as the key.
        val key = UUID.randomUUID().toString().take(8)
        // Blank pre-values become null, so runTask resolves the link instead of using an empty
        // one.
        val t = Task(
            key, track, quality,
            preUrl = preUrl?.takeIf { it.isNotBlank() },
            preCover = preCover?.takeIf { it.isNotBlank() },
            preFormat = preFormat?.takeIf { it.isNotBlank() },
            preSize = preSize?.takeIf { it.isNotBlank() },
        )
        synchronized(lock) { tasks[key] = t }
        ensureWorkers()
        // The channel is unlimited, so the send does not fail for capacity.
        channel?.trySend(key to t)
        publish()
        return key
    }

    fun cancel(key: String) {
        synchronized(lock) { tasks[key]?.let {
            // Finished tasks cannot be cancelled; returning here also skips publish.
            if (it.status == Status.DONE || it.status == Status.FAILED) return
            // A running task learns of this at its next progress callback or update, both checked
            // through liveFor.
            tasks[key] = it.copy(status = Status.CANCELLED, error = "已取消")
        } ?: return }
        publish()
    }

    fun retry(key: String) {
        val t = synchronized(lock) {
            val old = tasks[key] ?: return
            // Only failed or cancelled entries can be retried. The raised attempt makes every
            // earlier run of this key stale.
            if (old.status != Status.FAILED && old.status != Status.CANCELLED) return
            old.copy(status = Status.WAITING, progress = 0, error = "", limited = false, uri = null, attempt = old.attempt + 1)
                .also { tasks[key] = it }
        }
        publish()
        channel?.trySend(key to t)
    }

    fun clearFinished() {
        synchronized(lock) {
            // Drops DONE, FAILED and CANCELLED entries; running ones go on updating their entry.
            val keep = tasks.filterValues { it.running }
            tasks.clear(); tasks.putAll(keep)
        }
        publish()
    }

    fun activeCount(): Int = synchronized(lock) { tasks.count { it.value.running } }

    private fun current(key: String): Task? = synchronized(lock) { tasks[key] }

    private fun update(key: String, run: Task, transform: Task.() -> Task) {
        // A key removed by clearFinished is ignored and nothing is published; a cancelled task
        // keeps its status until retry, and a retried one hears no more from its earlier run.
        synchronized(lock) { tasks[key]?.let { if (it.liveFor(run)) tasks[key] = it.transform() } ?: return }
        publish()
    }

    private fun publish() {
        // Copies under lock, then assigns outside it so collectors never run while the lock is
        // held.
        val snap = synchronized(lock) {
            tasks.values.map {
                Snapshot(it.key, it.title, it.artist, it.quality.short, it.status,
                    it.progress, it.error, it.limited, it.uri)
            }
        }
        _state.value = snap
    }

    private suspend fun runTask(key: String, t: Task) {
        val ctx = appCtx ?: return
        try {
            update(key, t) { copy(status = Status.LINKING, progress = 0, error = "") }
            // 有预解析链接则沿用；否则串行解析
            val info = if (t.preUrl != null) StreamInfo(
                url = t.preUrl,
                name = t.track.name,
                artist = t.track.artist,
                album = t.track.album,
                cover = t.preCover ?: t.track.cover,
                quality = t.quality.label,
                format = t.preFormat ?: t.quality.format,
                size = t.preSize ?: "",
            ) else linkMutex.withLock {
                // The mutex lets one worker resolve at a time, while downloads of other tasks
                // still run in parallel.
                Providers.resolve(ctx, t.track, t.quality)
            }
            val meta = MetaEnricher.build(ctx, info, t.quality, t.track.id)
            // Metadata title and artist replace the track's own values in the snapshot.
            update(key, t) { copy(title = meta.title, artist = meta.artist) }

            update(key, t) { copy(status = Status.DOWNLOADING) }
            var lastUi = 0L
            val uri = Downloader.download(ctx, info.url, meta) { p ->
                // A cancelled download stops here, and Downloader drops what it fetched.
                if (current(key)?.liveFor(t) == false) throw IOException("已取消")
                val now = System.currentTimeMillis()
                // Throttles UI updates to one per 250 ms, but 100 always goes out. Example:
                // callbacks 100 ms and 300 ms after the last update: the first is dropped, the
                // second published.
                if (p >= 100 || now - lastUi > 250) {
                    lastUi = now
                    update(key, t) { copy(status = Status.DOWNLOADING, progress = p) }
                }
            }
            // Ignored if the task was cancelled or retried meanwhile.
            update(key, t) { copy(status = Status.DONE, progress = 100, uri = uri) }
        } catch (e: Exception) {
            // A limit error gets a fixed message and the limited flag, other errors their message
            // or class name.
            val limited = e is PluginLimitException
            update(key, t) { copy(
                status = Status.FAILED,
                error = if (limited) "今日额度已用完，重启 WARP 后可继续" else (e.message ?: e.javaClass.simpleName),
                limited = limited,
            ) }
            // Runs on the worker's IO thread, so a listener touching UI must switch threads
            // itself.
            if (limited) onLimit?.invoke()
        }
    }
}

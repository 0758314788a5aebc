/*
 * Drives the main screen: three pages switched by visibility, a search results list, the local
 * library with a text filter, the playlist list, a mini player bar and a download queue panel.
 * Search results, selection mode, play queue snapshots and badges all share the one adapter, and
 * badges read the inPlaylists set that refreshPlaylists rebuilds. onResume reattaches the mini bar
 * listener to the controller and reloads playlists; onDestroy removes the listener again.
 */
package com.pelnevel.player

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.Player
import androidx.recyclerview.widget.LinearLayoutManager
import coil.load
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.pelnevel.player.audio.PlayQueue
import com.pelnevel.player.audio.PlayerHub
import com.pelnevel.player.databinding.ActivityMainBinding
import com.pelnevel.player.download.DownloadQueue
import com.pelnevel.player.local.LocalLibrary
import com.pelnevel.player.model.Quality
import com.pelnevel.player.model.Track
import com.pelnevel.player.net.NetBrowserActivity
import com.pelnevel.player.net.NetStore
import com.pelnevel.player.net.ServerDialog
import com.pelnevel.player.net.SmbDiscovery
import com.pelnevel.player.plugin.PluginLimitException
import com.pelnevel.player.plugin.Providers
import com.pelnevel.player.prefs.AppPrefs
import com.pelnevel.player.store.Playlist
import com.pelnevel.player.store.PlaylistStore
import com.pelnevel.player.ui.PlaylistAdapter
import com.pelnevel.player.ui.TrackAdapter
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 主界面：底部三个页签（搜索 / 本地 / 歌单）切换三页，底部上方是迷你播放条。 */
class MainActivity : BaseActivity() {

    /**
     * Assigned first in onCreate; every listener below reaches views through it.
     */
    lateinit var b: ActivityMainBinding
    /**
     * Search results adapter, also the source of the play queue, the multi-select state and the
     * badges.
     */
    lateinit var adapter: TrackAdapter
    private lateinit var playlistAdapter: PlaylistAdapter
    /**
     * Only the newest search; search() cancels it, and its finally block compares against it.
     */
    private var searchJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityMainBinding.inflate(layoutInflater)
        setContentView(b.root)
        b.tabSearch.setOnClickListener { showPage(0) }
        // The local tab reuses the last scan unless nothing has been found yet.
        b.tabLocal.setOnClickListener { showPage(1); refreshLocal(false) }
        b.tabPlaylist.setOnClickListener { showPage(2) }
        showPage(0)

        // The handlers receive this activity; badgeOf is attached as a function reference so the
        // adapter can ask for badge text.
        adapter = TrackAdapter(RowClickHandler(this), RowLongClickHandler(this))
        adapter.badgeOf = ::badgeOf
        b.results.layoutManager = LinearLayoutManager(this)
        b.results.adapter = adapter
        // Only the keyboard's search action is consumed; other actions return false and keep their
        // default handling.
        b.searchInput.setOnEditorActionListener { _, action, _ ->
            if (action == EditorInfo.IME_ACTION_SEARCH) { search(); true } else false
        }
        // Clears only the text; the current results stay until the next search.
        b.clearSearch.setOnClickListener { b.searchInput.setText("") }
        b.qualityBtn.setOnClickListener { pickQuality() }
        b.netBtn.setOnClickListener { openNet() }
        b.settingsBtn.setOnClickListener { startActivity(Intent(this, SettingsActivity::class.java)) }
        b.miniBar.setOnClickListener { startActivity(Intent(this, PlayerActivity::class.java)) }
        // Does nothing while no controller is connected.
        b.miniPlay.setOnClickListener { PlayerHub.controller?.run { if (isPlaying) pause() else play() } }

        playlistAdapter = PlaylistAdapter(OpenPlaylistReference(this), PlaylistMoreReference(this))
        b.playlists.layoutManager = LinearLayoutManager(this)
        b.playlists.adapter = playlistAdapter
        b.selectAllBtn.setOnClickListener { adapter.selectAll(); showSelection() }
        b.exitSelectBtn.setOnClickListener { exitSelection() }
        b.downloadSelBtn.setOnClickListener {
            val picked = adapter.selectedTracks()
            // An empty selection only shows a message and stays in selection mode.
            if (picked.isEmpty()) toast(getString(R.string.nothing_selected)) else { downloadTracks(picked); exitSelection() }
        }
        b.queueBtn.setOnClickListener { showQueue() }
        // Collects for as long as lifecycleScope lives.
        lifecycleScope.launch { DownloadQueue.state.collect(QueueCollector(this@MainActivity)) }
        // runOnUiThread lets the dialog show even if the callback comes from another thread; retry
        // reads the queue state when pressed, so it retries every entry flagged limited at that
        // moment.
        DownloadQueue.onLimit = {
            runOnUiThread { showLimitDialog { DownloadQueue.state.value.filter { it.limited }.forEach { DownloadQueue.retry(it.key) } } }
        }

        // Declared lateinit further down; it must be set here before the local tab can render.
        localAdapter = TrackAdapter(LocalClickReference(this), LocalLongClickReference(this))
        b.locals.layoutManager = LinearLayoutManager(this)
        b.locals.adapter = localAdapter
        // Filters on every text change, with no delay.
        b.localSearchInput.doAfterTextChanged { renderLocal() }
        b.clearLocalSearch.setOnClickListener { b.localSearchInput.setText("") }
        b.refreshLocal.setOnClickListener { refreshLocal(true) }

        b.newPlaylistBtn.setOnClickListener {
            // The typed name goes to PlaylistStore.create unchanged, then the list is reloaded.
            askName(R.string.playlist_new, "") { PlaylistStore.create(this, it); refreshPlaylists() }
        }
    }

    override fun onDestroy() {
        // The listener calls updateMini on this activity, and the controller is reached through
        // PlayerHub rather than owned here, so it is removed before teardown.
        PlayerHub.controller?.removeListener(miniListener)
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // 设置页里可能改了音质。
        b.qualityBtn.text = getString(R.string.quality_prefix, Quality.current(this).short)
        // 不论谁开始的播放，迷你条都跟着控制器。
        PlayerHub.controller?.let(::followPlayer)
        updateMini()
        // This also rebinds the result badges, because refreshPlaylists notifies the results
        // adapter.
        refreshPlaylists()
    }

    /** 0=搜索 1=本地 2=歌单：只显示这一页，并把它的页签标成主题色。 */
    private fun showPage(page: Int) {
        // pages and tabs must keep the order of the page numbers: for page 1 only pageLocal is
        // visible and only the local tab gets colorPrimary.
        val pages = listOf(b.pageSearch, b.pageLocal, b.pagePlaylist)
        val tabs = listOf(b.tabSearchIcon to b.tabSearchLabel, b.tabLocalIcon to b.tabLocalLabel,
            b.tabPlaylistIcon to b.tabPlaylistLabel)
        pages.forEachIndexed { i, v -> v.visibility = if (i == page) View.VISIBLE else View.GONE }
        tabs.forEachIndexed { i, (icon, label) ->
            val color = themeColor(if (i == page) com.google.android.material.R.attr.colorPrimary
                else com.google.android.material.R.attr.colorOnSurfaceVariant)
            icon.setColorFilter(color)
            label.setTextColor(color)
        }
    }

    // ───────── 搜索 ─────────

    private fun search() {
        val keyword = b.searchInput.text.toString().trim()
        // An empty query leaves any running search untouched.
        if (keyword.isEmpty()) { hint(getString(R.string.search_empty)); return }
        // Cancelling here lets the older coroutine's finally see that it is no longer searchJob.
        searchJob?.cancel()
        b.searchProgress.visibility = View.VISIBLE
        hint(getString(R.string.searching))
        // Started only once searchJob names it: a search that fails at once still ends its own progress.
        searchJob = lifecycleScope.launch(start = CoroutineStart.LAZY) {
            try {
                // Always fetches page 1 with PAGE_SIZE results at the current quality.
                val found = Providers.search(this@MainActivity, keyword, 1, PAGE_SIZE, Quality.current(this@MainActivity))
                // Playlist match keys are read on the IO dispatcher before ranking.
                val keys = withContext(Dispatchers.IO) { PlaylistStore.matchKeys(this@MainActivity) }
                // Results are ranked with those keys first, then passed through
                // LocalLibrary.withLocal.
                val list = LocalLibrary.withLocal(found.sortedWith(TrackRankComparator(keys)))
                adapter.submit(list)
                hint(if (list.isEmpty()) getString(R.string.no_result) else null)
                // This child coroutine is cancelled along with searchJob; finally runs when the
                // try body ends, so the progress bar hides before prefetching finishes.
                launch(Dispatchers.IO) { prefetchCovers(list, applicationContext, this@MainActivity) }
            } catch (e: CancellationException) {
                // Must come before the generic Exception catch, since cancellation exceptions are
                // Exceptions and would otherwise be shown as a failed search.
                throw e
            } catch (e: PluginLimitException) {
                hint(null)
                // Retry calls search() again, which reads whatever is in the input box at that
                // time.
                showLimitDialog { search() }
            } catch (e: Exception) {
                // Previous results are cleared on any failure.
                adapter.submit(emptyList())
                // 没有音源插件时直接显示引导文案，其余失败带上原因。
                val msg = e.message.orEmpty()
                hint(if (msg == Providers.noPluginMessage()) msg else getString(R.string.search_failed, msg))
            } finally {
                // A search cancelled by a newer one leaves the progress to that one.
                if (searchJob == coroutineContext.job) b.searchProgress.visibility = View.GONE
            }
        }
        searchJob?.start()
    }

    private fun hint(text: String?) {
        b.statusHint.text = text
        // A null text hides the hint row; any string, even an empty one, shows it.
        b.statusHint.visibility = if (text == null) View.GONE else View.VISIBLE
    }

    private fun pickQuality() {
        val all = Quality.entries
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.quality_title)
            .setSingleChoiceItems(all.map { it.label }.toTypedArray(), all.indexOf(Quality.current(this))) { d, i ->
                Quality.set(this, all[i])
                // Updated right away; onResume sets the same text again later.
                b.qualityBtn.text = getString(R.string.quality_prefix, all[i].short)
                d.dismiss()
            }
            .show()
    }

    /** 音源访问额度用完：可去打开加速器，或重试。 */
    fun showLimitDialog(retry: () -> Unit) {
        // The first button launches another app by package name, only when the system returns a
        // launch intent for it; otherwise nothing happens.
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.limit_title).setMessage(R.string.limit_message)
            .setPositiveButton(R.string.open_warp) { _, _ ->
                packageManager.getLaunchIntentForPackage("com.cloudflare.cloudflarewarp")?.let { startActivity(it) }
            }
            .setNeutralButton(R.string.retry) { _, _ -> retry() }
            .setNegativeButton(android.R.string.cancel, null).show()
    }

    // ───────── 结果行 ─────────

    fun onRowClick(position: Int, track: Track) {
        // In selection mode a tap only toggles that track and updates the count.
        if (adapter.selectionMode) { adapter.toggleSelection(track.id); showSelection(); return }
        // The whole current result list becomes the queue, starting at the tapped row.
        PlayQueue.set(adapter.snapshot(), position)
        playCurrent()
    }

    // ───────── 播放与迷你条 ─────────

    /** 连上播放服务后播放队列当前曲；迷你条随控制器的每次变化刷新。 */
    fun playCurrent() {
        // The callback receives the connected controller; the mini bar listener is attached before
        // playback starts.
        PlayerHub.connect(this) { c ->
            followPlayer(c)
            lifecycleScope.launch { playCurrentWithLimit(this@MainActivity, c) }
        }
    }

    /** 迷你条的监听只挂一次。 */
    private fun followPlayer(c: Player) { c.removeListener(miniListener); c.addListener(miniListener) }

    /**
     * onEvents arrives once per batch of player changes; updateMini returns early after the play
     * state while the item is unchanged.
     */
    private val miniListener = object : Player.Listener {
        override fun onEvents(player: Player, events: Player.Events) = updateMini()
    }

    /**
     * Media id whose title and cover are on screen; null at start, so the first item always fills
     * them.
     */
    private var miniFor: String? = null

    fun updateMini() {
        val c = PlayerHub.controller
        val item = c?.currentMediaItem
        // No current item hides the bar and stops here.
        b.miniBar.visibility = if (item == null) View.GONE else View.VISIBLE
        if (item == null) return
        b.miniPlay.setImageResource(if (c.isPlaying) R.drawable.ic_pause else R.drawable.ic_play)
        b.miniPlay.contentDescription = getString(if (c.isPlaying) R.string.pause else R.string.play)
        // 标题、封面只在换曲时重设，网络曲另取文件里的标签。
        if (item.mediaId == miniFor) return
        miniFor = item.mediaId
        b.miniTitle.text = item.mediaMetadata.title
        b.miniArtist.text = item.mediaMetadata.artist
        // A missing artwork URI loads the placeholder drawable, and load errors fall back to it as
        // well.
        b.miniCover.load(item.mediaMetadata.artworkUri ?: R.drawable.ic_cover_placeholder) {
            placeholder(R.drawable.ic_cover_placeholder)
            error(R.drawable.ic_cover_placeholder)
        }
        val uri = item.localConfiguration?.uri
        // Only items whose URI scheme starts with dacnet- fetch tags, once each time the item
        // changes.
        if (uri?.scheme?.startsWith("dacnet-") == true) lifecycleScope.launch { applyNetTagsMini(this@MainActivity, item.mediaId, uri) }
    }

    /** 长按：底部弹层列出对这首歌的操作，点一项交给 handleSheetClick。 */
    fun onRowLongClick(position: Int, track: Track) {
        val sheet = BottomSheetDialog(this)
        val col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // The title row has no click listener, so sheet row i maps to SHEET_ITEMS[i] with no
        // offset.
        col.addView(sheetRow(track.name).apply { textSize = 16f })
        SHEET_ITEMS.forEachIndexed { i, label ->
            col.addView(sheetRow(getString(label)).apply {
                setOnClickListener(SheetRowClickListener(sheet, i, this@MainActivity, position, track))
            })
        }
        sheet.setContentView(col)
        sheet.show()
    }

    private fun sheetRow(text: String) = TextView(this).apply {
        this.text = text
        val dp = resources.displayMetrics.density
        // At density 2.0 this pads 48 px at the sides and 28 px top and bottom.
        setPadding((24 * dp).toInt(), (14 * dp).toInt(), (24 * dp).toInt(), (14 * dp).toInt())
        setTextColor(themeColor(com.google.android.material.R.attr.colorOnSurface))
        setBackgroundResource(R.drawable.bg_focus)
        isFocusable = true
    }

    // ───────── 本地 ─────────

    private lateinit var localAdapter: TrackAdapter

    /** force=false 时已扫过就直接用上次的结果。 */
    fun refreshLocal(force: Boolean) {
        // An empty cache always rescans, so with no local tracks every tap on the tab scans again.
        if (!force && LocalLibrary.cached().isNotEmpty()) { renderLocal(); return }
        lifecycleScope.launch { LocalLibrary.scan(this@MainActivity); renderLocal() }
    }

    /** 按本地搜索框（歌名 / 歌手 / 专辑）筛出要显示的本地歌曲。 */
    fun renderLocal() {
        val all = LocalLibrary.cachedTracks()
        // Both sides are lowercased, so the word ab matches a title Abc.
        val word = b.localSearchInput.text.toString().trim().lowercase()
        val shown = if (word.isEmpty()) all else all.filter { t ->
            listOf(t.name, t.artist, t.album).any { it.lowercase().contains(word) }
        }
        localAdapter.submit(shown)
        // The count shows the whole library, not the filtered subset.
        b.localInfo.text = getString(R.string.local_count, all.size)
        // The message depends on whether the library or only the filter result is empty; it is
        // shown only when nothing is listed.
        b.localEmpty.setText(if (all.isEmpty()) R.string.local_empty else R.string.local_no_match)
        b.localEmpty.visibility = if (shown.isEmpty()) View.VISIBLE else View.GONE
    }

    fun onLocalClick(index: Int, track: Track) {
        // The snapshot is the filtered list on screen, so index lines up with the tapped row.
        PlayQueue.set(localAdapter.snapshot(), index)
        playCurrent()
    }

    /** 长按本地歌曲：加入歌单，或确认后删除文件。 */
    fun onLocalLongClick(index: Int, track: Track) {
        // Item 0 adds to a playlist; item 1 asks for confirmation before deleting.
        MaterialAlertDialogBuilder(this).setTitle(track.name)
            .setItems(arrayOf(getString(R.string.add_to_playlist), getString(R.string.delete_local))) { _, i ->
                if (i == 0) addToPlaylist(listOf(track))
                else MaterialAlertDialogBuilder(this)
                    .setMessage(getString(R.string.delete_local_confirm, track.name))
                    .setPositiveButton(R.string.delete_local) { _, _ -> lifecycleScope.launch { confirmDeleteLocal(this@MainActivity, track) } }
                    .setNegativeButton(android.R.string.cancel, null).show()
            }
            .show()
    }

    /** 搜索结果行尾的角标：已下载到本地 / 已在歌单里。 */
    private fun badgeOf(t: Track): String = listOfNotNull(
        getString(R.string.badge_downloaded).takeIf { LocalLibrary.find(t.matchKey) != null },
        getString(R.string.badge_playlist).takeIf { (t.source to t.id) in inPlaylists },
    ).joinToString(" · ")

    // ───────── 网络音乐 ─────────

    /** 网络按钮：手动填写服务器，或在局域网里自动找 SMB 共享。 */
    private fun openNet() {
        MaterialAlertDialogBuilder(this).setTitle(R.string.net_pick_title)
            .setItems(arrayOf(getString(R.string.net_manual), getString(R.string.net_auto))) { _, i ->
                if (i == 0) connectNet() else discoverSmb()
            }
            .setNegativeButton(R.string.net_close, null).show()
    }

    /**
     * Host and type are passed through, null when not given; the lambda passed to
     * ServerDialog.show opens NetBrowserActivity.
     */
    private fun connectNet(host: String? = null, type: String? = null) =
        ServerDialog.show(this, host, type) { startActivity(Intent(this, NetBrowserActivity::class.java)) }

    private fun discoverSmb() {
        toast(getString(R.string.smb_searching))
        lifecycleScope.launch {
            val found = SmbDiscovery.discover(this@MainActivity)
            // With no share found, the manual dialog opens with type smb preset.
            if (found.isEmpty()) { toast(getString(R.string.smb_none)); connectNet(type = "smb"); return@launch }
            MaterialAlertDialogBuilder(this@MainActivity).setTitle(getString(R.string.smb_found, found.size))
                .setItems(found.map { it.title }.toTypedArray()) { _, i -> autoConnect(found[i].host) }
                .show()
        }
    }

    /** 这台主机以前连过就用记住的账号直接连，连不上再打开填写框。 */
    private fun autoConnect(host: String) {
        // A host with no remembered entry goes straight to the manual dialog with that host.
        val known = NetStore.knownFor(this, host) ?: return connectNet(host, "smb")
        toast(getString(R.string.net_auto_connecting, host))
        lifecycleScope.launch {
            // The connection check runs on the IO dispatcher; failure falls back to the manual
            // dialog with the host filled in.
            if (withContext(Dispatchers.IO) { canConnect(this@MainActivity, known) }) {
                startActivity(Intent(this@MainActivity, NetBrowserActivity::class.java))
            } else {
                toast(getString(R.string.net_auto_failed))
                connectNet(host, "smb")
            }
        }
    }

    // ───────── 歌单 ─────────

    /** 歌单里已有的歌（source, id），随 refreshPlaylists 更新；行绑定时的角标只查它，不再逐行读盘。 */
    private var inPlaylists: Set<Pair<String, String>> = emptySet()

    fun refreshPlaylists() {
        val all = PlaylistStore.list(this)
        // Built as (source, id) pairs so badgeOf does one set lookup per row.
        inPlaylists = all.flatMap { it.tracks }.map { it.source to it.id }.toSet()
        playlistAdapter.submit(all)
        // Results are rebound so their playlist badges reflect the new set.
        adapter.notifyDataSetChanged()
        b.playlistEmpty.visibility = if (all.isEmpty()) View.VISIBLE else View.GONE
    }

    fun openPlaylist(playlist: Playlist) = startActivity(
        Intent(this, PlaylistDetailActivity::class.java).putExtra(PlaylistDetailActivity.EXTRA_ID, playlist.id))

    /** 歌单行的“更多”：重命名（空名保留原名）或确认后删除。 */
    fun onPlaylistMore(playlist: Playlist, anchor: View) {
        val menu = PopupMenu(this, anchor)
        menu.menu.add(Menu.NONE, 0, 0, R.string.rename_playlist).setOnMenuItemClickListener {
            // The dialog starts with the current name; the toast shows only when rename returns
            // true, while the list reloads either way.
            askName(R.string.rename_playlist, playlist.name) { name ->
                if (PlaylistStore.rename(this, playlist.id, name)) toast(getString(R.string.playlist_renamed))
                refreshPlaylists()
            }
            true
        }
        menu.menu.add(Menu.NONE, 1, 1, R.string.delete_playlist).setOnMenuItemClickListener {
            // Deletion happens only from the confirmation's positive button.
            MaterialAlertDialogBuilder(this)
                .setMessage(getString(R.string.delete_playlist_confirm, playlist.name))
                .setPositiveButton(R.string.delete_playlist) { _, _ ->
                    PlaylistStore.delete(this, playlist.id)
                    toast(getString(R.string.playlist_deleted))
                    refreshPlaylists()
                }
                .setNegativeButton(android.R.string.cancel, null).show()
            true
        }
        menu.show()
    }

    /** 选一个歌单把歌加进去，末项是新建歌单。 */
    fun addToPlaylist(tracks: List<Track>) {
        val all = PlaylistStore.list(this)
        // The new-playlist entry is appended last: with two playlists, indices 0 and 1 are
        // existing ones and 2 creates a new one.
        val names = all.map { it.name } + getString(R.string.playlist_new)
        MaterialAlertDialogBuilder(this).setTitle(R.string.select_playlist)
            .setItems(names.toTypedArray()) { _, i ->
                if (i < all.size) lifecycleScope.launch { addTracksAndRefresh(this@MainActivity, all[i], tracks) }
                else askName(R.string.playlist_new, "") { name ->
                    val created = PlaylistStore.create(this, name)
                    // The playlist is created at once on the main thread; adding tracks runs in a
                    // coroutine.
                    lifecycleScope.launch { addTracksToNewPlaylist(this@MainActivity, created, tracks) }
                }
            }
            .show()
    }

    private fun askName(title: Int, current: String, done: (String) -> Unit) {
        // Prefilled with current; done receives the raw text, untrimmed.
        val input = EditText(this).apply { hint = getString(R.string.new_playlist_hint); setText(current) }
        MaterialAlertDialogBuilder(this).setTitle(title).setView(input)
            .setPositiveButton(android.R.string.ok) { _, _ -> done(input.text.toString()) }
            .setNegativeButton(android.R.string.cancel, null).show()
    }

    // ───────── 多选与下载 ─────────

    fun enterSelection(first: Track) {
        adapter.enterSelection()
        // The long-pressed track starts out selected.
        adapter.toggleSelection(first.id)
        b.normalBar.visibility = View.GONE
        b.selectionBar.visibility = View.VISIBLE
        showSelection()
    }

    private fun exitSelection() {
        // The count label is not reset here; enterSelection refreshes it on the next entry.
        adapter.exitSelection()
        b.selectionBar.visibility = View.GONE
        b.normalBar.visibility = View.VISIBLE
    }

    private fun showSelection() {
        val n = adapter.selectedCount
        b.selectionInfo.text = if (n == 0) getString(R.string.selected_none) else getString(R.string.selected_n, n)
    }

    /** 第一次下载先问存到哪（AppPrefs.dirAsked），之后直接入队。 */
    fun downloadTracks(tracks: List<Track>) {
        // The flag is set before the dialog shows, so the question is asked at most once.
        if (AppPrefs.dirAsked(this)) { enqueue(tracks); return }
        AppPrefs.setDirAsked(this, true)
        MaterialAlertDialogBuilder(this).setTitle(R.string.dir_ask_title).setMessage(R.string.dir_ask_message)
            .setPositiveButton(R.string.dir_ask_pick) { _, _ -> pendingDownload = tracks; pickDir.launch(null) }
            .setNeutralButton(R.string.dir_ask_default) { _, _ -> enqueue(tracks) }
            .show()
    }

    /**
     * Holds the tracks while the folder picker is open.
     */
    private var pendingDownload: List<Track> = emptyList()

    private val pickDir = registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri: Uri? ->
        uri?.let { keepDownloadTree(it) }
        // Runs whether or not a folder was picked; a cancelled picker still enqueues the pending
        // tracks.
        enqueue(pendingDownload)
        pendingDownload = emptyList()
    }

    private fun enqueue(tracks: List<Track>) {
        if (tracks.isEmpty()) return
        // Each track is queued at the quality current at this moment.
        tracks.forEach { DownloadQueue.enqueue(it, Quality.current(this)) }
        toast(if (tracks.size == 1) getString(R.string.download_enqueued, tracks[0].name)
            else getString(R.string.download_enqueued_many, tracks.size))
    }

    /** 下载队列面板：开着时跟着队列刷新。 */
    private fun showQueue() {
        val sheet = BottomSheetDialog(this)
        val container = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        sheet.setContentView(ScrollView(this).apply { addView(container) })
        // The collector rebuilds the container on each queue update; dismissing the sheet cancels
        // it.
        val job = lifecycleScope.launch { DownloadQueue.state.collect(QueueRenderCollector(this@MainActivity, container)) }
        sheet.setOnDismissListener { job.cancel() }
        sheet.show()
    }

    fun renderQueue(container: LinearLayout, list: List<DownloadQueue.Snapshot>) {
        // Rows are rebuilt from scratch on every call.
        container.removeAllViews()
        container.addView(sheetRow(getString(R.string.queue_title)).apply { textSize = 16f })
        if (list.isEmpty()) container.addView(sheetRow(getString(R.string.queue_empty)))
        for (s in list) {
            val status = when (s.status) {
                DownloadQueue.Status.WAITING -> getString(R.string.st_waiting)
                DownloadQueue.Status.LINKING -> getString(R.string.st_linking)
                DownloadQueue.Status.DOWNLOADING -> getString(R.string.st_downloading, s.progress)
                DownloadQueue.Status.SAVING -> getString(R.string.st_saving)
                DownloadQueue.Status.DONE -> getString(R.string.st_done)
                DownloadQueue.Status.FAILED -> getString(R.string.st_failed, s.error)
                DownloadQueue.Status.CANCELLED -> getString(R.string.st_cancelled)
            }
            // Running entries offer cancel, finished ones nothing, and every other status offers
            // retry.
            val action = when {
                s.running -> R.string.cancel to { DownloadQueue.cancel(s.key) }
                s.status == DownloadQueue.Status.DONE -> null
                else -> R.string.retry to { DownloadQueue.retry(s.key) }
            }
            val row = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
            // Zero width with weight 1 lets the text take the leftover space, so the action sits
            // at the row's end.
            row.addView(sheetRow("${s.title} · ${s.artist}\n$status").apply { isFocusable = false; background = null },
                LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            action?.let { (label, run) -> row.addView(sheetRow(getString(label)).apply { setOnClickListener { run() } }) }
            container.addView(row)
        }
        // The clear entry appears only when at least one entry is not running.
        if (list.any { !it.running }) {
            container.addView(sheetRow(getString(R.string.clear_finished)).apply { setOnClickListener { DownloadQueue.clearFinished() } })
        }
    }

    fun snack(msg: String) = Snackbar.make(b.root, msg, Snackbar.LENGTH_SHORT).show()

    fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()

    companion object {
        // Results requested per search; only the first page is ever fetched.
        private const val PAGE_SIZE = 30
        /** 长按弹层的操作，下标即 handleSheetClick 收到的 index。 */
        internal val SHEET_ITEMS = intArrayOf(R.string.add_next, R.string.add_to_playlist, R.string.download_this, R.string.multi_select)
    }
}

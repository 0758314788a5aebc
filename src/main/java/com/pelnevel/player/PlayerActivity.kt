/*
 * Shows the now-playing screen for the shared media controller held by PlayerHub. When PlayerHub
 * connects, it adds a listener, and every batch of player events then re-runs bind. bind refreshes
 * the title, artwork, quality label, status, mode buttons and progress, and it reloads lyrics only
 * when the media id changes. A 500 ms main-thread ticker runs between onStart and onStop; it moves
 * the seek slider, highlights the current lyric line and recolors the DAC chip. The lyrics state
 * (lyrics, lineViews, lyricsFor, lastLine) must change together: the views are rebuilt whenever
 * the list changes, and lastLine is reset so the next highlight pass repaints. The buttons hand
 * their work to singletons, with suspending calls launched in lifecycleScope, and the volume keys
 * drive a percentage volume while the DAC route is playing.
 */
package com.pelnevel.player

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintSet
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import coil.Coil
import coil.request.ImageRequest
import com.pelnevel.player.audio.DacPlayer
import com.pelnevel.player.audio.DacRoute
import com.pelnevel.player.audio.PlayQueue
import com.pelnevel.player.audio.PlayRepeat
import com.pelnevel.player.audio.PlayerHub
import com.pelnevel.player.cache.MediaCache
import com.pelnevel.player.databinding.ActivityPlayerBinding
import com.pelnevel.player.download.DownloadQueue
import com.pelnevel.player.lyrics.Lrc
import com.pelnevel.player.lyrics.LyricLine
import com.pelnevel.player.lyrics.LyricsOverride
import com.pelnevel.player.lyrics.LyricsRepo
import com.pelnevel.player.model.Quality
import com.pelnevel.player.plugin.PluginLimitException
import com.pelnevel.player.prefs.AppPrefs
import com.pelnevel.player.prefs.LyricPalette
import com.pelnevel.player.ui.DacSheet
import com.pelnevel.player.ui.EqSheet
import com.pelnevel.player.ui.LyricsSearchSheet
import com.pelnevel.player.ui.QueueSheet
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.slider.Slider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt

class PlayerActivity : BaseActivity() {

    private lateinit var binding: ActivityPlayerBinding
    /**
     * Exposes the binding to other code in the module; reading it before onCreate assigns binding
     * throws, because binding is lateinit.
     */
    internal val b get() = binding

    /**
     * Bound to the main looper, so the ticker may touch views directly.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * True while the user holds the slider thumb, so that updateProgress stops overwriting the
     * thumb and the position text under the finger.
     */
    private var dragging = false

    /**
     * Reposts itself after each run; onStart starts it and onStop removes it, so polling happens
     * only while the screen is visible.
     */
    private val ticker = object : Runnable {
        override fun run() {
            updateProgress()
            updateLyricHighlight()
            updateDacChip()
            handler.postDelayed(this, 500)
        }
    }

    private var lyrics: List<LyricLine> = emptyList()
    private val lineViews = mutableListOf<TextView>()
    /**
     * Media id whose lyrics are loaded or loading; loadLyrics compares it after its fetch to drop
     * results for a track that is no longer current.
     */
    internal var lyricsFor: String? = null
    /**
     * Acts as "not painted yet": updateLyricHighlight repaints only when the index differs from
     * this, so setting it to -2 forces a repaint whenever the index is not -2.
     */
    private var lastLine = -2
    /** đặc tả chất lượng đã đọc cho file local, theo mediaId. */
    private val localSpec = HashMap<String, String>()
    private var lyricsVisible = false
    /** cỡ + màu lời đang dựng — đổi thì dựng lại view. */
    private var lyricSig: Pair<Int, Int>? = null
    /** lỗi phát thì chỉ tự thử lại 1 lần / bài. */
    private var retriedId: String? = null
    /** màn rộng: cả ảnh bìa lẫn lời hiện cùng lúc. */
    private var wide = false
    /** bố cục màn rộng chỉ áp 1 lần. */
    private var wideArtApplied = false

    /**
     * onEvents can fire many times for one change; bind reloads lyrics only on a new media id, so
     * repeated calls mostly just rewrite the same views.
     */
    private val listener = object : Player.Listener {
        override fun onEvents(player: Player, events: Player.Events) {
            bind(player)
        }

        override fun onPlayerError(error: PlaybackException) {
            val c = PlayerHub.controller ?: return
            val item = c.currentMediaItem ?: return
            val url = item.localConfiguration?.uri?.toString()
            // Retries once per media id: on the first error for track "a", retriedId becomes "a"
            // and the track is replayed; a second error on "a" falls through to bind, which shows
            // the error in the status line.
            if (url != null && item.mediaId != retriedId) {
                retriedId = item.mediaId
                // For http sources, the URL is removed from MediaCache before the replay, so the
                // retry does not reuse the cached entry.
                if (url.startsWith("http")) MediaCache.removeUrl(this@PlayerActivity, url)
                binding.status.text = getString(R.string.retrying)
                binding.status.visibility = View.VISIBLE
                lifecycleScope.launch { replayAndRebind(this@PlayerActivity, c) }
            } else {
                bind(c)
            }
        }
    }

    /**
     * Màn rộng (từ 700dp): ảnh bìa + lời cùng hiện, lời nằm bên phải ảnh bìa.
     */
    private fun applyWideArt() {
        // Runs at most once per activity instance, and only on screens at least 700dp wide;
        // narrower screens keep the stacked layout where lyrics replace the cover.
        if (wideArtApplied) return
        if (resources.configuration.screenWidthDp < 700) return
        wideArtApplied = true
        // 16dp converted to pixels; for example, at density 2.75 this gives 44 px.
        val gap = (16 * resources.displayMetrics.density).toInt()
        ConstraintSet().apply {
            clone(binding.artArea)
            // Dropping the cover's end constraint frees the right side, and lyricsScroll is then
            // anchored from the cover's end to the parent's end.
            clear(R.id.cover, ConstraintSet.END)
            connect(R.id.lyricsScroll, ConstraintSet.START, R.id.cover, ConstraintSet.END, gap)
            connect(R.id.lyricsScroll, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, 0)
            applyTo(binding.artArea)
        }
        // Must be set before showLyrics, because showLyrics hides the cover whenever wide is
        // false.
        wide = true
        showLyrics(true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPlayerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Initialized before any button can reach downloadCurrent and enqueue.
        DownloadQueue.init(this)
        // Called after setContentView, because the ConstraintSet clones constraints from the
        // inflated artArea.
        applyWideArt()

        binding.btnBack.setOnClickListener { finish() }
        binding.btnLyrics.setOnClickListener { showLyrics(!lyricsVisible) }
        binding.btnQueue.setOnClickListener {
            QueueSheet(this) { i -> playFromQueue(i) }.show()
        }
        binding.btnEq.setOnClickListener { EqSheet(this).show() }
        binding.btnLyricSearch.setOnClickListener { openLyricSearch() }
        // The listener added here is removed in onDestroy; the first bind runs as soon as the
        // controller is available.
        PlayerHub.connect(this) { c ->
            c.addListener(listener)
            bind(c)
        }

        binding.btnPlay.setOnClickListener {
            val p = PlayerHub.controller ?: return@setOnClickListener
            if (p.isPlaying) p.pause() else p.play()
        }
        binding.btnPrev.setOnClickListener {
            val c = PlayerHub.controller ?: return@setOnClickListener
            lifecycleScope.launch { playPrevious(c) }
        }
        binding.btnNext.setOnClickListener {
            val c = PlayerHub.controller ?: return@setOnClickListener
            lifecycleScope.launch { playNext(c) }
        }
        binding.btnRepeat.setOnClickListener {
            val c = PlayerHub.controller ?: return@setOnClickListener
            // Repeat is tracked by PlayRepeat. The controller's own repeat mode is forced off on
            // every press, so the player itself never repeats.
            PlayRepeat.cycle()
            c.repeatMode = Player.REPEAT_MODE_OFF
            updateModes(c)
        }
        binding.btnShuffle.setOnClickListener {
            val c = PlayerHub.controller ?: return@setOnClickListener
            c.shuffleModeEnabled = !c.shuffleModeEnabled
            updateModes(c)
        }
        binding.btnDownload.setOnClickListener { downloadCurrent() }

        // chip DAC: chạm để mở bảng DAC.
        binding.dacChip.isClickable = true
        // Makes the chip reachable by keyboard or D-pad focus as well as by touch.
        binding.dacChip.isFocusable = true
        binding.dacChip.setOnClickListener { DacSheet.show(this) }

        // While dragging, only the position text follows the thumb; the actual seek happens once,
        // on release.
        binding.seek.addOnChangeListener { _, value, fromUser ->
            if (fromUser) binding.pos.text = fmt(ratioToMs(value))
        }
        binding.seek.addOnSliderTouchListener(object : Slider.OnSliderTouchListener {
            override fun onStartTrackingTouch(slider: Slider) { dragging = true }
            override fun onStopTrackingTouch(slider: Slider) {
                dragging = false
                val p = PlayerHub.controller ?: return
                // The slider works on a 0–1000 scale, which ratioToMs converts to milliseconds of
                // the current duration.
                p.seekTo(ratioToMs(slider.value))
                // DAC: khởi động lại đường phát sau khi tua.
                DacRoute.restart(this@PlayerActivity, p)
            }
        })
    }

    override fun onStart() {
        super.onStart()
        handler.post(ticker)
        PlayerHub.controller?.let { bind(it) }
    }

    override fun onStop() {
        super.onStop()
        handler.removeCallbacks(ticker)
    }

    override fun onDestroy() {
        super.onDestroy()
        PlayerHub.controller?.removeListener(listener)
    }

    internal fun bind(c: Player) {
        // With no current item there is nothing to show, so the screen closes; finish() returns
        // Unit, which satisfies the function's return type.
        val item = c.currentMediaItem ?: return finish()
        val m = item.mediaMetadata
        binding.title.text = m.title ?: getString(R.string.unknown)
        binding.artist.text = m.artist?.toString() ?: ""
        binding.title.isSelected = true
        val cover: ImageView = binding.cover
        Coil.imageLoader(cover.context).enqueue(
            ImageRequest.Builder(cover.context).data(m.artworkUri).target(cover).build()
        )

        val extras = m.extras
        val quality = extras?.getString(PlayQueue.EXTRA_QUALITY) ?: ""
        val format = extras?.getString(PlayQueue.EXTRA_FORMAT) ?: ""
        val size = extras?.getString(PlayQueue.EXTRA_SIZE) ?: ""
        // A track counts as local when its quality extra equals the localized local_short string.
        val isLocal = quality == getString(R.string.local_short)
        binding.btnDownload.visibility = if (isLocal) View.GONE else View.VISIBLE
        if (isLocal) {
            binding.qualityLabel.text = localSpec[item.mediaId]
                ?: getString(R.string.local_format_reading)
            // Shows the cached spec or a "reading" placeholder first; loadLocalSpec fills the
            // label in later.
            loadLocalSpec(item)
        } else {
            // Blank parts are dropped; for example, format "flac", size "30 MB" and an empty
            // quality give "FLAC · 30 MB".
            binding.qualityLabel.text = listOf(format.uppercase(), size, quality)
                .filter { it.isNotBlank() }.joinToString(" · ")
        }
        updateDacChip()

        // Buffering takes precedence over an error; if neither applies, the text is empty and the
        // line is hidden below.
        binding.status.text = when {
            c.playbackState == Player.STATE_BUFFERING -> getString(R.string.buffering)
            c.playerError != null -> {
                val err = c.playerError!!
                // ưu tiên thông điệp của cause, không có thì dùng của chính lỗi.
                val cause = err.cause?.message ?: err.message
                // With a cause message "timeout", this shows "<errorCodeName> · timeout"; with no
                // message at all, only the code name is shown.
                if (!cause.isNullOrBlank()) "${err.errorCodeName} · $cause"
                else err.errorCodeName
            }
            else -> ""
        }
        binding.status.visibility = if (binding.status.text.isBlank()) View.GONE else View.VISIBLE
        binding.btnPlay.setImageResource(if (c.isPlaying) R.drawable.ic_pause else R.drawable.ic_play)
        binding.btnPlay.contentDescription = getString(
            if (c.isPlaying) R.string.pause else R.string.play)
        updateModes(c)
        updateProgress()
        applyNetTags(item)

        // Lời: chỉ tải lại khi bài đổi.
        val mid = item.mediaId
        // The lyrics are reset only when the track changes, so repeated binds for the same track
        // keep the loaded lines and highlight.
        if (mid != lyricsFor) {
            lyricsFor = mid
            lyrics = emptyList()
            // Removes only the line views this class added, leaving other children of lyricBox in
            // place.
            lineViews.forEach { binding.lyricBox.removeView(it) }
            lineViews.clear()
            lastLine = -2
            // Shows the empty placeholder while the new lyrics load, but only if the lyrics pane
            // is open.
            binding.lyricEmpty.visibility = if (lyricsVisible) View.VISIBLE else View.GONE
            loadLyrics(m.title?.toString() ?: "", m.artist?.toString() ?: "")
        }
    }

    /**
     * Bài mạng (scheme dacnet-*): nạp thêm thông tin tag cho bài.
     */
    private fun applyNetTags(item: MediaItem) {
        val uri = item.localConfiguration?.uri ?: return
        // A missing scheme also returns here, since the comparison against true fails on null.
        if (uri.scheme?.startsWith("dacnet-") != true) return
        val mediaId = item.mediaId
        // Launched in lifecycleScope, so the work is cancelled when the activity is destroyed.
        lifecycleScope.launch { applyNetTags(this@PlayerActivity, mediaId, uri) }
    }

    /**
     * Thông tin chi tiết file local. Đã đọc thì nhớ lại theo mediaId, không đọc thêm.
     */
    private fun loadLocalSpec(item: MediaItem) {
        val mediaId = item.mediaId
        // Ids with a cached spec are not read again; a blank result is never cached, so that id is
        // read again on the next bind.
        if (mediaId in localSpec) return
        val uri = item.localConfiguration?.uri ?: return
        lifecycleScope.launch {
            // The file is read on the IO dispatcher to keep the main thread free.
            val spec = withContext(Dispatchers.IO) { loadLocalSpecText(uri, this@PlayerActivity) }
            if (spec.isBlank()) return@launch
            localSpec[mediaId] = spec
            // The result is always cached, but it reaches the label only if the same track is
            // still playing.
            if (mediaId == PlayerHub.controller?.currentMediaItem?.mediaId) {
                binding.qualityLabel.text = spec
            }
        }
    }

    /**
     * Bật/tắt khung lời.
     */
    private fun showLyrics(show: Boolean) {
        lyricsVisible = show
        // màn hẹp: ẩn bìa khi bật lời; màn rộng: lời nằm cạnh bìa.
        binding.cover.visibility = if (show && !wide) View.INVISIBLE else View.VISIBLE
        binding.lyricsScroll.visibility = if (show) View.VISIBLE else View.GONE
        binding.btnLyrics.text = getString(
            if (show) R.string.cover else R.string.lyrics)
        binding.btnLyricSearch.visibility = if (show) View.VISIBLE else View.GONE
        binding.lyricEmpty.visibility =
            if (show && lineViews.isEmpty()) View.VISIBLE else View.GONE
        lastLine = -2 // ép tô đậm lại
        updateLyricHighlight()
    }

    /** Mở sheet tìm/chọn lời cho bài hiện tại; lời chọn được áp cho bài này. */
    private fun openLyricSearch() {
        val c = PlayerHub.controller ?: return
        val meta = c.mediaMetadata ?: return
        val name = meta.title?.toString() ?: ""
        val artist = meta.artist?.toString() ?: ""
        // Without a title there is nothing to search for, so the sheet is not opened.
        if (name.isBlank()) return
        LyricsSearchSheet(
            this, name, artist, PlayerHub.controller?.duration?.coerceAtLeast(0) ?: 0L
        ) { text, _ -> applyManualLyrics(name, artist, text) }.show()
    }

    /**
     * Áp lời người dùng chọn: nhớ override + hiện ngay + ghi vào bài local (content/file).
     */
    private fun applyManualLyrics(name: String, artist: String, lrcText: String) {
        // The chosen text is stored under the title and artist, and it is also parsed and shown at
        // once, without waiting for LyricsRepo.
        LyricsOverride.put(this, name, artist, lrcText)
        lyrics = Lrc.parse(lrcText)
        lastLine = -2
        buildLyricViews()
        updateLyricHighlight()
        val uri = PlayerHub.controller?.currentMediaItem?.localConfiguration?.uri
        // Only content and file URIs are written back on the IO dispatcher; network tracks just
        // get the success toast.
        if (uri != null && (uri.scheme == "content" || uri.scheme == "file")) {
            lifecycleScope.launch {
                val ok = withContext(Dispatchers.IO) { applyManualLyricsOk(this@PlayerActivity, uri, lrcText) }
                Toast.makeText(this@PlayerActivity,
                    getString(if (ok) R.string.lyric_applied
                              else R.string.lyric_write_failed),
                    Toast.LENGTH_SHORT).show()
            }
        } else {
            Toast.makeText(this, R.string.lyric_applied, Toast.LENGTH_SHORT).show()
        }
    }

    // ---- Lời bài hát ----
    internal fun loadLyrics(name: String, artist: String) {
        if (name.isBlank()) {
            binding.lyricEmpty.visibility = if (lyricsVisible) View.VISIBLE else View.GONE
            return
        }
        // Snapshot of the track id; after the suspending load, a mismatch with lyricsFor means the
        // track changed meanwhile.
        val forId = lyricsFor
        val audioUri = PlayerHub.controller?.currentMediaItem
            ?.localConfiguration?.uri?.toString()
        lifecycleScope.launch {
            // Any failure while loading lyrics is treated as "no lyrics".
            val fetched = runCatching { LyricsRepo.loadFor(this@PlayerActivity, name, artist, audioUri) }
                .getOrDefault(emptyList())
            if (forId != lyricsFor) return@launch // người dùng đã đổi bài
            // bỏ qua nếu y hệt lần trước
            if (fetched.size == lyrics.size && fetched.indices.all { fetched[it].text == lyrics[it].text }) return@launch
            lyrics = fetched
            buildLyricViews()
        }
    }

    private fun buildLyricViews() {
        // Clears the whole box, unlike bind, which removes only the tracked line views.
        binding.lyricBox.removeAllViews()
        lineViews.clear()
        if (lyrics.isEmpty()) {
            binding.lyricEmpty.visibility = if (lyricsVisible) View.VISIBLE else View.GONE
            return
        }
        binding.lyricEmpty.visibility = View.GONE
        // Records the size and color used for these views; onResume compares against it to decide
        // whether to rebuild.
        lyricSig = AppPrefs.lyricSize(this) to AppPrefs.lyricColor(this)
        val pad = (6 * resources.displayMetrics.density).toInt()
        val baseSize = AppPrefs.lyricSize(this).toFloat()
        val dimColor = lyricColorOr(themeColor(com.google.android.material.R.attr.colorOnSurfaceVariant))
        lyrics.forEach { line ->
            val tv = TextView(this).apply {
                text = line.text
                textSize = baseSize
                setPadding(0, pad, 0, pad)
                setTextColor(dimColor)
                // Each line starts dimmed, and updateLyricHighlight brightens the current one.
                alpha = .55f
            }
            binding.lyricBox.addView(tv)
            lineViews.add(tv)
        }
        lastLine = -2
        // Posted so the views are laid out and their top and height are known before the first
        // scroll.
        binding.lyricBox.post { updateLyricHighlight() }
    }

    private fun updateLyricHighlight() {
        // Nothing happens while the pane is hidden; showLyrics resets lastLine so the lines
        // repaint when it opens.
        if (!lyricsVisible || lyrics.isEmpty() || lineViews.isEmpty()) return
        val c = PlayerHub.controller ?: return
        // The position is clamped to at least 0 before Lrc.indexAt looks up the line.
        val idx = Lrc.indexAt(lyrics, c.currentPosition.coerceAtLeast(0))
        if (idx == lastLine) return
        lastLine = idx

        val dimColor = lyricColorOr(themeColor(com.google.android.material.R.attr.colorOnSurfaceVariant))
        val primary = lyricColorOr(themeColor(com.google.android.material.R.attr.colorPrimary))
        val baseSize = AppPrefs.lyricSize(this).toFloat()
        lineViews.forEachIndexed { i, tv ->
            val curr = i == idx
            tv.setTextColor(if (curr) primary else dimColor)
            tv.alpha = if (curr) 1f else .55f
            // The current line is drawn 1.5sp larger than the rest.
            tv.textSize = if (curr) baseSize + 1.5f else baseSize
        }
        if (idx in lineViews.indices) {
            val target = lineViews[idx]
            // Centers the line in artArea; for example, top 800, artArea height 600 and line
            // height 40 give 800 − 300 + 20 = 520.
            val scrollTo = target.top - binding.artArea.height / 2 + target.height / 2
            runCatching { binding.lyricsScroll.smoothScrollTo(0, scrollTo.coerceAtLeast(0)) }
        }
    }

    override fun onResume() {
        super.onResume()
        // đưa focus cho nút phát nếu chưa có view nào giữ focus.
        if (currentFocus == null) {
            // In touch mode, a plain requestFocus is ignored for views that are not focusable in
            // touch mode, so requestFocusFromTouch is used instead.
            binding.btnPlay.apply { if (isInTouchMode) requestFocusFromTouch() else requestFocus() }
        }
        // cỡ/màu lời đã đổi → dựng lại view.
        if (lyrics.isNotEmpty() && (AppPrefs.lyricSize(this) to AppPrefs.lyricColor(this)) != lyricSig) {
            buildLyricViews()
        }
    }

    /** Màu lời người dùng chọn; chưa chọn thì dùng [fallback]. */
    private fun lyricColorOr(fallback: Int): Int {
        val userColor = AppPrefs.lyricColor(this)
        // A stored value of 0 means "no choice" and uses the theme color; any other value is
        // mapped through LyricPalette.
        return if (userColor != 0) LyricPalette.color(userColor) else fallback
    }

    private fun playFromQueue(index: Int) {
        val c = PlayerHub.controller ?: return
        lifecycleScope.launch {
            try {
                PlayQueue.playAt(this@PlayerActivity, c, index)
            } catch (e: PluginLimitException) {
                // vượt giới hạn plugin: hiện hộp thoại giới hạn
                showLimitDialog { }
            } catch (e: Exception) {
                // Other failures show their message, or an empty toast when the message is null.
                Toast.makeText(this@PlayerActivity, e.message ?: "", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Hộp thoại khi chạm giới hạn: mở WARP, thử lại hoặc huỷ.
     */
    internal fun showLimitDialog(onRetry: () -> Unit) {
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.limit_title)
            .setMessage(R.string.limit_message)
            .setPositiveButton(R.string.open_warp) { _, _ ->
                packageManager.getLaunchIntentForPackage("com.cloudflare.cloudflarewarp")
                    ?.let { startActivity(it) }
            }
            .setNeutralButton(R.string.retry) { _, _ -> onRetry() }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun updateModes(c: Player) {
        // Modes 0, 1 and 2 map to off, repeat-one and repeat-all; modes 0 and 2 share an icon and
        // differ only by alpha.
        val mode = PlayRepeat.mode
        binding.btnRepeat.setImageResource(
            if (mode == 1) R.drawable.ic_repeat_one else R.drawable.ic_repeat
        )
        binding.btnRepeat.contentDescription = getString(
            when (mode) {
                1 -> R.string.repeat_one
                2 -> R.string.repeat_all
                else -> R.string.repeat_off
            }
        )
        binding.btnRepeat.alpha = if (mode == 0) 0.55f else 1f
        binding.btnShuffle.alpha = if (c.shuffleModeEnabled) 1f else 0.55f
        binding.btnShuffle.contentDescription = getString(
            if (c.shuffleModeEnabled) R.string.shuffle_on
            else R.string.shuffle_off
        )
    }

    private fun updateProgress() {
        val c = PlayerHub.controller ?: return
        // Both values are clamped to at least 0, because an unknown duration is negative in
        // Media3.
        val duration = c.duration.coerceAtLeast(0)
        val position = c.currentPosition.coerceAtLeast(0)
        binding.dur.text = fmt(duration)
        if (!dragging && duration > 0) {
            binding.pos.text = fmt(position)
            // Slider ném lỗi nếu value nằm ngoài [valueFrom, valueTo] — bọc runCatching.
            runCatching {
                // Position mapped to 0–1000; for example, 90 000 ms of 240 000 ms gives 375.
                binding.seek.value =
                    (position * 1000f / duration).coerceIn(0f, 1000f).roundToInt().toFloat()
            }
        }
    }

    /**
     * Chip DAC: ẩn khi không có thiết bị DAC; màu chữ theo trạng thái
     * (lỗi, chưa cấp quyền, đang phát độc quyền qua DAC).
     */
    private fun updateDacChip() {
        val dev = DacRoute.device(this)
        // With no DAC device, the chip is hidden and none of the other checks run.
        if (dev == null) { binding.dacChip.visibility = View.GONE; return }
        binding.dacChip.text = getString(R.string.dac_chip)
        binding.dacChip.visibility = View.VISIBLE

        val exclusive = AppPrefs.dacExclusive(this)
        // Failure text and permission only matter in exclusive mode; otherwise the chip stays in
        // the muted color.
        val fail = if (exclusive) DacRoute.failureText() else null
        val needPerm = exclusive && !DacRoute.hasPermission(this)
        binding.dacChip.setTextColor(
            themeColor(when {
                // Color precedence: an error wins, then a missing permission or active exclusive
                // playback, and otherwise the muted variant color.
                fail != null -> com.google.android.material.R.attr.colorError
                needPerm || (exclusive && DacRoute.active()) ->
                    com.google.android.material.R.attr.colorPrimary
                else -> com.google.android.material.R.attr.colorOnSurfaceVariant
            })
        )
    }

    /**
     * Âm lượng mềm khi đi đường DAC: nút âm lượng vật lý nâng/hạ % âm lượng
     * của DAC theo bước 5% và báo bằng Toast.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // The volume keys are taken over only while the DAC route is enabled and DacPlayer has
        // started; otherwise the system handles them.
        if (DacRoute.enabled(this) && DacPlayer.started &&
            (event.keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
             event.keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
        ) {
            // Only ACTION_DOWN changes the volume, and held keys repeat it; for example, 97 plus
            // one press up clamps to 100.
            if (event.action == KeyEvent.ACTION_DOWN) {
                val cur = AppPrefs.dacVolumePercent(this)
                val next = (cur + if (event.keyCode == KeyEvent.KEYCODE_VOLUME_UP) 5 else -5)
                    .coerceIn(0, 100)
                DacPlayer.applyVolumePercent(this, next)
                Toast.makeText(this, getString(R.string.dac_volume_keys, next),
                    Toast.LENGTH_SHORT).show()
            }
            // Both key down and key up are consumed, so the system stream volume does not change
            // as well.
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    private fun ratioToMs(value: Float): Long {
        val d = PlayerHub.controller?.duration?.coerceAtLeast(0) ?: 0L
        // For example, a duration of 240 000 ms and a slider value of 375 give 90 000 ms; with no
        // controller the duration is 0, so the result is 0.
        return (d * value / 1000f).toLong()
    }

    @SuppressLint("DefaultLocale")
    private fun fmt(ms: Long): String {
        // Zero or negative values show "0:00".
        if (ms <= 0) return "0:00"
        val s = ms / 1000
        // Minutes are not wrapped into hours: 125 000 ms gives "2:05", and 3 725 000 ms gives
        // "62:05".
        return String.format("%d:%02d", s / 60, s % 60)
    }

    private fun downloadCurrent() {
        val c = PlayerHub.controller ?: return
        val item = c.currentMediaItem ?: return
        // Có bài trong hàng đợi → tải theo Track.
        val track = PlayQueue.current
        if (track != null) {
            // A track from the queue uses its http URL as the source when it has one; otherwise
            // null is passed.
            val fromHttp = item.localConfiguration?.uri?.toString()?.takeIf { it.startsWith("http") }
            val md = item.mediaMetadata
            val extras = md.extras
            DownloadQueue.enqueue(
                track, Quality.current(this), fromHttp,
                md.artworkUri?.toString(), extras?.getString(PlayQueue.EXTRA_FORMAT), extras?.getString(PlayQueue.EXTRA_SIZE),
            )
            Toast.makeText(this,
                getString(R.string.download_enqueued, track.name), Toast.LENGTH_SHORT).show()
            return
        }
        // Không có bài trong hàng đợi → tải thẳng từ URI của mediaItem.
        val url = item.localConfiguration?.uri?.toString().orEmpty()
        // With no URI there is nothing to fetch, so the user is told the download failed.
        if (url.isBlank()) {
            Toast.makeText(this, R.string.download_failed, Toast.LENGTH_SHORT).show()
            return
        }
        val m = item.mediaMetadata
        val extras = m.extras
        val quality = Quality.current(this)
        lifecycleScope.launch {
            // Calls the suspending downloadCurrent that takes the context, URL, metadata, extras,
            // quality and item, in lifecycleScope.
            downloadCurrent(this@PlayerActivity, url, m, extras, quality, item)
        }
    }
}

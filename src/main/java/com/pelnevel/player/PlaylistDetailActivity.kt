/*
 * Shows the tracks of one saved playlist, found by an id passed in the launching intent, and plays
 * them through the shared queue and media controller. load reads the playlist from PlaylistStore,
 * swaps in local copies through LocalLibrary and fills the adapter. Every play path reads the
 * adapter's snapshot, so the queue matches what is on screen. play reuses PlayerHub's controller
 * or connects first, and long-press actions either play, queue next, or remove the track and
 * reload from the store.
 */
package com.pelnevel.player

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.media3.session.MediaController
import androidx.recyclerview.widget.LinearLayoutManager
import com.pelnevel.player.audio.PlayQueue
import com.pelnevel.player.audio.PlayerHub
import com.pelnevel.player.databinding.ActivityPlaylistBinding
import com.pelnevel.player.local.LocalLibrary
import com.pelnevel.player.model.Track
import com.pelnevel.player.plugin.PluginLimitException
import com.pelnevel.player.store.Playlist
import com.pelnevel.player.store.PlaylistStore
import com.pelnevel.player.ui.TrackAdapter
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.launch

/** Tracks inside one playlist: tap to play (from here, queue = the
 *  playlist), long-press for Play-now / Add-next / Remove-from-playlist. */
class PlaylistDetailActivity : BaseActivity() {

    companion object { const val EXTRA_ID = "playlist_id" }

    private lateinit var binding: ActivityPlaylistBinding
    private lateinit var adapter: TrackAdapter
    private var playlist: Playlist? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPlaylistBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // A missing extra becomes an empty id; load then finds no playlist, shows a toast and
        // closes the activity.
        val id = intent.getStringExtra(EXTRA_ID) ?: ""

        binding.toolbar.setNavigationOnClickListener { finish() }
        adapter = TrackAdapter(::playAt, ::onLongClick)
        binding.tracks.layoutManager = LinearLayoutManager(this)
        binding.tracks.adapter = adapter
        binding.playAll.setOnClickListener {
            val list = adapter.snapshot()
            // Play all starts at index 0 of the displayed list, so the whole shown playlist
            // becomes the queue.
            if (list.isEmpty()) toast(getString(R.string.playlist_no_tracks)) else playAt(0, list[0])
        }
        load(id)
    }

    private fun load(id: String) {
        // Re-reads the store on every call, so after a removal the screen reflects the saved
        // state.
        val p = PlaylistStore.list(this).firstOrNull { it.id == id }
        playlist = p
        // The return stops view setup for a missing playlist, since finish alone does not end this
        // method.
        if (p == null) { toast(getString(R.string.playlist_missing)); finish(); return }
        binding.toolbar.title = p.name
        binding.subtitle.text = getString(R.string.playlist_count, p.tracks.size)
        // The empty message and the Play all button are always shown in opposite states.
        binding.empty.visibility = if (p.tracks.isEmpty()) View.VISIBLE else View.GONE
        binding.playAll.visibility = if (p.tracks.isEmpty()) View.GONE else View.VISIBLE
        adapter.submit(LocalLibrary.withLocal(p.tracks)) // prefer local copies of the tracks
    }

    private fun playAt(position: Int, track: Track) {
        val list = adapter.snapshot()
        // The tapped position is not used; the track is matched by id and source together. If
        // nothing matches, idx is -1 and coerceAtLeast turns it into 0, so playback starts at the
        // first track.
        val idx = list.indexOfFirst { it.id == track.id && it.source == track.source }
        PlayQueue.set(list, idx.coerceAtLeast(0))
        play()
    }

    private fun play() {
        val c = PlayerHub.controller
        // Without a controller, connect gets a callback that receives the new one; either way
        // runPlay is launched in lifecycleScope, which cancels it if the activity is destroyed.
        if (c != null) lifecycleScope.launch { runPlay(c) } else PlayerHub.connect(this) { lifecycleScope.launch { runPlay(it) } }
    }

    private suspend fun runPlay(c: MediaController) {
        try {
            PlayQueue.playCurrent(this, c)
        } catch (e: PluginLimitException) {
            // This catch comes before the general one so the limit gets its own dialog. Retry
            // calls play again with the queue already set. The positive button starts the fixed
            // package only when a launch intent for it exists.
            MaterialAlertDialogBuilder(this)
                .setTitle(R.string.limit_title).setMessage(R.string.limit_message)
                .setPositiveButton(R.string.open_warp) { _, _ ->
                    packageManager.getLaunchIntentForPackage("com.cloudflare.cloudflarewarp")?.let { startActivity(it) }
                }
                .setNeutralButton(R.string.retry) { _, _ -> play() }
                .setNegativeButton(android.R.string.cancel, null).show()
        } catch (e: Exception) {
            // A null exception message is shown as an empty string.
            toast(getString(R.string.play_failed, e.message ?: ""))
        }
    }

    private fun onLongClick(position: Int, track: Track) {
        val options = arrayOf(
            getString(R.string.play_now),
            getString(R.string.add_next),
            getString(R.string.remove_from_playlist)
        )
        val sheet = BottomSheetDialog(this)
        val col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(0, dp(8), 0, dp(8))
        }
        col.addView(TextView(this).apply {
            text = track.name; textSize = 16f; setPadding(dp(24), dp(12), dp(24), dp(8))
            setTextColor(themeColor(com.google.android.material.R.attr.colorOnSurface))
        })
        // The index i follows the order of options: 0 plays, 1 adds next, anything else removes,
        // so reordering the array changes which branch runs.
        options.forEachIndexed { i, label ->
            col.addView(TextView(this).apply {
                text = label; textSize = 16f; setPadding(dp(24), dp(14), dp(24), dp(14))
                setTextColor(themeColor(com.google.android.material.R.attr.colorOnSurface))
                setOnClickListener {
                    sheet.dismiss()
                    when (i) {
                        0 -> playAt(position, track)
                        // insertNext changes only the play queue, not the playlist or the list on
                        // screen.
                        1 -> { PlayQueue.insertNext(track); toast(getString(R.string.added_next, track.name)) }
                        else -> {
                            playlist?.let { PlaylistStore.removeTrack(this@PlaylistDetailActivity, it.id, track) }
                            // Reloading re-reads the store so the count, the empty state and the
                            // list drop the removed track.
                            load(playlist?.id ?: "")
                            toast(getString(R.string.removed_from_playlist))
                        }
                    }
                }
            })
        }
        sheet.setContentView(col); sheet.show()
    }

    /**
     * Converts dp to pixels, truncating; for example, a density of 2.75 gives 8 dp as 22 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}

/*
 * Lists the folders of the active remote connection and turns a tapped audio file into a play
 * queue built from that folder's audio files. onCreate wires up the views and picks the start
 * folder from NetStore.current. load then fetches the entries on the IO dispatcher and rebuilds
 * the adapter rows. onEntry and onBackPressed move between folders by calling load again. Playback
 * goes through PlayQueue.set, then PlayerHub.connect, then playCurrent.
 */
package com.pelnevel.player.net

import android.os.Bundle
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelnevel.player.R
import com.pelnevel.player.audio.PlayQueue
import com.pelnevel.player.audio.PlayerHub
import com.pelnevel.player.local.LocalLibrary
import com.pelnevel.player.model.Track
import com.pelnevel.player.ui.TrackAdapter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A távoli (hálózati) forrás mappáinak böngészése. Hangfájlra kattintva
 * az aktuális mappa hangfájljai kerülnek a PlayQueue-ba.
 */
class NetBrowserActivity : AppCompatActivity() {

    private lateinit var titleView: TextView
    private lateinit var info: TextView
    private lateinit var list: RecyclerView
    private lateinit var adapter: TrackAdapter
    /**
     * path changes only after a listing succeeds, so a failed load leaves the previous folder as
     * the base for the next move up.
     */
    private var path = ""
    /**
     * rootPath is the upper limit of navigation: neither the ".." row nor Back goes above it.
     */
    private var rootPath = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_net_browser)
        // Pads the root view by the system bar insets so the content is not drawn under the status
        // or navigation bar.
        ViewCompat.setOnApplyWindowInsetsListener(window.decorView) { v, insets ->
            val sb = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(0, sb.top, 0, sb.bottom); insets
        }
        findViewById<ImageButton>(R.id.netBack).setOnClickListener { finish() }
        titleView = findViewById(R.id.netPath)
        info = findViewById(R.id.netInfo)
        list = findViewById(R.id.netList)
        // Only row taps are handled; the second callback does nothing.
        adapter = TrackAdapter({ _, t -> onEntry(t) }, { _, _ -> })
        adapter.badgeOf = { "" }          // nincs badge
        list.layoutManager = LinearLayoutManager(this); list.adapter = adapter

        val conn = NetStore.current
        // With no active connection there is nothing to list, so the activity shows a toast and
        // closes at once.
        if (conn == null) { Toast.makeText(this, R.string.net_not_connected, Toast.LENGTH_SHORT).show(); finish(); return }
        rootPath = normalizePath(conn.startPath).ifBlank { if (conn.type == "") "/" else "." }
        // A caller can open a given folder through EXTRA_PATH; otherwise browsing starts at
        // rootPath.
        path = intent.getStringExtra(EXTRA_PATH) ?: rootPath
        load(path)
    }

    private fun load(p: String) {
        val conn = NetStore.current ?: return
        info.text = getString(R.string.net_loading)
        lifecycleScope.launch {
            val res = withContext(Dispatchers.IO) {
                // runCatching turns listing errors into a Result that is handled back on the main
                // thread. A null client yields an empty folder, not a failure.
                runCatching { NetStore.client()?.list(p) ?: emptyList() }
            }
            res.onSuccess { items ->
                path = p
                titleView.text = p.ifBlank { "/" }
                val dirs = items.filter { it.dir }.sortedBy { it.name.lowercase() }
                // The extension is the lowercased text after the last dot, or empty when there is
                // no dot. "Song.MP3" gives "mp3" and is kept only if SUPPORTED_EXT contains it.
                val files = items.filter { !it.dir && it.name.substringAfterLast('.', "").lowercase() in LocalLibrary.SUPPORTED_EXT }
                    .sortedBy { it.name.lowercase() }
                val out = ArrayList<Track>()
                // The ".." row appears only below the root folder.
                if (p != rootPath && p.length > 0) out.add(
                    Track(id = "netdir:..", name = "..", artist = getString(R.string.net_parent), album = "",
                        cover = folderIcon))
                // The id prefix marks the row type: "netdir:" for folders and "net:" for playable
                // files. onEntry relies on these prefixes.
                dirs.forEach { d ->
                    out.add(Track(id = "netdir:${d.path}", name = d.name, artist = getString(R.string.net_folder),
                        album = "", cover = folderIcon))
                }
                files.forEach { f ->
                    out.add(Track(id = "net:${f.path}", name = f.name, artist = conn.label,
                        album = if (f.size > 0) sizeText(f.size) else "",
                        cover = "", localUri = NetStore.uriFor(conn, f.path).toString()))
                }
                adapter.submit(out)
                info.text = getString(R.string.net_count, files.size, dirs.size)
                // A fókuszt csak akkor visszük a lista első elemére, ha nincs
                // fókusz, vagy az a listán, illetve a Vissza-gombon van.
                val focused = currentFocus
                // Focus is moved only when the user was not focused somewhere outside the list and
                // the Back button.
                val userOnList = focused == null || focused == list || focused.id == R.id.netBack
                list.post {
                    list.scrollToPosition(0)     // minden mappaváltás a legtetőre ugrik, ne ragadjon korábbi scroll
                    if (userOnList) {
                        // findViewByPosition returns null before the first row is laid out, so
                        // focus then falls back to the list itself.
                        val firstItem = list.layoutManager?.findViewByPosition(0)
                        val target = firstItem ?: list
                        if (target.isInTouchMode) target.requestFocusFromTouch() else target.requestFocus()
                    }
                }
            }.onFailure { e ->
                Toast.makeText(this@NetBrowserActivity, getString(R.string.net_failed, e.message ?: e.javaClass.simpleName), Toast.LENGTH_LONG).show()
                info.text = ""
            }
        }
    }

    private fun onEntry(t: Track) {
        if (t.id.startsWith("netdir:")) {
            val dir = t.id.removePrefix("netdir:")
            // The parent is everything before the last slash: "/music/rock" becomes "/music", and
            // "/music" becomes "", which falls back to rootPath.
            if (dir == "..") load(path.trimEnd(*charArrayOf()).substringBeforeLast('/', "").ifEmpty { rootPath })
            else load(dir)
            return
        }
        // Hang → a mappa hangfájljai adják a sort, a kiválasztottól indulva.
        val folderQueue = adapter.snapshot().filter { it.id.startsWith("net:") }
        // If the tapped track is not found, the index is -1 and is raised to 0, so playback starts
        // at the first file.
        val start = folderQueue.indexOfFirst { it.id == t.id }.coerceAtLeast(0)
        if (folderQueue.isEmpty()) return
        lifecycleScope.launch {
            // Csak a kiválasztott hang metaadatait töltjük be.
            val enriched = withContext(Dispatchers.IO) {
                // Only the tapped track is enriched, on IO; the other tracks keep their listing
                // metadata.
                folderQueue.map { tr -> if (tr.id == t.id) NetMeta.enrich(this@NetBrowserActivity, tr) else tr }
            }
            // The queue is set before connecting, so playCurrent plays the new queue.
            PlayQueue.set(enriched, start)
            PlayerHub.connect(this@NetBrowserActivity) { controller ->
                // The connection may come after this coroutine has ended: play in the activity's scope.
                lifecycleScope.launch {
                    runCatching { PlayQueue.playCurrent(this@NetBrowserActivity, controller) }
                        .onFailure { Toast.makeText(this@NetBrowserActivity, getString(R.string.play_failed, it.message ?: ""), Toast.LENGTH_LONG).show() }
                }
            }
        }
    }

    // A mappaikon lokális drawable, borítókép-URI formában.
    private val folderIcon: String by lazy {
        "android.resource://" + packageName + "/drawable/" + R.drawable.ic_folder
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Same parent calculation as the ".." row; at the root, Back falls through to the default
        // behaviour.
        if (path != rootPath && path.length > 0) load(path.trimEnd(*charArrayOf()).substringBeforeLast('/', "").let { if (it.isEmpty()) rootPath else it })
        else super.onBackPressed()
    }

    companion object {
        const val EXTRA_PATH = "path"
    }

    /**
     * The unit is chosen by the largest threshold reached, checked from GiB down; below 1024 the
     * raw byte count is shown.
     */
    private fun sizeText(b: Long): String = when {
        b >= 1 shl 30 -> String.format("", b / 1024.0 / 1024 / 1024)     // GiB
        b >= 1 shl 20 -> String.format("", b / 1024.0 / 1024)            // MiB
        b >= 1 shl 10 -> String.format("", b / 1024.0)                   // KiB
        else -> "" + b
    }
}

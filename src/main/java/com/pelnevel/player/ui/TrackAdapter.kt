/*
 * Backs a RecyclerView of tracks, keeping its own list plus a set of selected track ids. Each
 * bound row shows a title, a subtitle, cover art and a checkbox. submit replaces everything and
 * clears the selection, while append and setCover change the list in place and send range or item
 * notifications. Selection mode and the id set are changed only through the enter, exit, toggle
 * and selectAll methods, and onBindViewHolder reads both of them to show the checkboxes. Click
 * callbacks get the holder's current adapter position and the track captured when the row was
 * bound.
 */
package com.pelnevel.player.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.pelnevel.player.databinding.ItemTrackBinding
import com.pelnevel.player.model.Track

/** A tappable list of [Track]s with an optional multi-select mode. */
class TrackAdapter(
    private val onClick: (position: Int, Track) -> Unit,
    private val onLongClick: (position: Int, Track) -> Unit,
) : RecyclerView.Adapter<TrackAdapter.VH>() {

    /** Optional trailing badge text, per track. */
    var badgeOf: (Track) -> String = { "" }

    private val items = mutableListOf<Track>()
    /**
     * Holds ids, not positions, so tracks that share an id are selected together and count once.
     */
    private val selected = mutableSetOf<String>()
    var selectionMode = false
        private set

    fun submit(list: List<Track>) {
        items.clear()
        items.addAll(list)
        // Old ids are dropped, so no selection carries over to a new list.
        selected.clear()
        notifyDataSetChanged()
    }

    /**
     * Returns a copy, so callers can't change items through it.
     */
    fun snapshot(): List<Track> = items.toList()

    val selectedCount: Int get() = selected.size
    /**
     * Results follow list order, not the order in which tracks were selected.
     */
    fun selectedTracks(): List<Track> = items.filter { selected.contains(it.id) }

    /** Patch one track's cover art in place. */
    fun setCover(id: String, cover: String) {
        val pos = items.indexOfFirst { it.id == id }
        // Only the first track with this id is patched. An unchanged cover returns early without a
        // rebind, so the image isn't loaded again.
        if (pos < 0 || items[pos].cover == cover) return
        items[pos] = items[pos].copy(cover = cover)
        notifyItemChanged(pos)
    }

    /** Append tracks, skipping any already present. */
    fun append(list: List<Track>) {
        var added = 0
        for (t in list) {
            // Duplicates are matched on the id and source pair, and each added track is checked
            // against later ones in the same call too.
            if (items.none { it.id == t.id && it.source == t.source }) {
                items.add(t); added++
            }
        }
        // New tracks are always at the end: 10 items plus 3 added gives a range starting at 10
        // with a count of 3.
        if (added > 0) notifyItemRangeInserted(items.size - added, added)
    }

    fun enterSelection() { selectionMode = true; selected.clear(); notifyDataSetChanged() }
    fun exitSelection() { selectionMode = false; selected.clear(); notifyDataSetChanged() }

    /** Toggle a track's selection; returns the new selected count. */
    fun toggleSelection(id: String): Int {
        // add returns false when the id is already present, so a second toggle removes it.
        if (!selected.add(id)) selected.remove(id)
        val pos = items.indexOfFirst { it.id == id }
        if (pos >= 0) notifyItemChanged(pos)
        return selected.size
    }

    fun selectAll() {
        selected.clear()
        selected.addAll(items.map { it.id })
        notifyDataSetChanged()
    }

    class VH(val b: ItemTrackBinding) : RecyclerView.ViewHolder(b.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        VH(ItemTrackBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        val t = items[position]
        holder.b.title.text = t.name
        val badge = badgeOf(t)
        // Blank artist or album is dropped, giving "Artist · Album", just one of them, or an empty
        // string. The badge is then appended after " · ".
        val parts = listOf(t.artist.ifBlank { null }, t.album.ifBlank { null })
            .filter { !it.isNullOrBlank() }
            .joinToString(" · ")
        holder.b.subtitle.text = parts + if (badge.isNotBlank()) " · $badge" else ""

        // A blank cover falls back to the default play icon.
        val coverModel: Any = t.cover.ifBlank { null } ?: android.R.drawable.ic_media_play
        // The placeholder shows while the image loads.
        holder.b.cover.load(coverModel) {
            crossfade(true)
            placeholder(android.R.drawable.ic_media_play)
        }

        // Checkbox state changes only on rebind, which is why the selection methods send
        // notifications.
        holder.b.check.visibility = if (selectionMode) View.VISIBLE else View.GONE
        holder.b.check.isChecked = selected.contains(t.id)

        holder.b.root.setOnClickListener {
            // A holder that is being removed has no position, so its taps are ignored.
            holder.bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION }?.let { onClick(it, t) }
        }
        holder.b.root.setOnLongClickListener {
            holder.bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION }
                ?.let { if (!selectionMode) onLongClick(it, t) }
            // The long press is always reported as handled, so in selection mode it does nothing
            // and no click follows it.
            true
        }
    }
}

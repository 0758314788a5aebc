/*
 * Binds playlists to rows showing each one's name and track count, and forwards taps to the
 * callbacks the owner passes in. submit copies the given list into items and redraws every row, so
 * later changes to the caller's list are not seen until the next submit.
 */
package com.pelnevel.player.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.pelnevel.player.databinding.ItemPlaylistBinding
import com.pelnevel.player.store.Playlist

class PlaylistAdapter(
    private val onClick: (Playlist) -> Unit,
    private val onMore: (Playlist, View) -> Unit,
) : RecyclerView.Adapter<PlaylistAdapter.VH>() {
    private val items = mutableListOf<Playlist>()
    fun submit(list: List<Playlist>) {
        items.clear(); items.addAll(list); notifyDataSetChanged()
    }
    class VH(val b: ItemPlaylistBinding) : RecyclerView.ViewHolder(b.root)
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(ItemPlaylistBinding.inflate(LayoutInflater.from(parent.context), parent, false))
    override fun getItemCount() = items.size
    override fun onBindViewHolder(holder: VH, position: Int) {
        val p = items[position]
        holder.b.name.text = p.name
        // The count is the size of the playlist's tracks followed by the 首 suffix.
        holder.b.count.text = "${p.tracks.size} 首"
        // Listeners are set again on every bind so a recycled holder acts on the playlist now at
        // its position; the more button passes itself as the anchor view.
        holder.b.root.setOnClickListener { onClick(p) }
        holder.b.more.setOnClickListener { anchor -> onMore(p, anchor) }
    }
}

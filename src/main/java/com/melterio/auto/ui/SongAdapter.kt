/*
 * Shows songs in a RecyclerView, one row each with title, artist, status label, thumbnail and
 * favorite and download buttons. ListAdapter holds the list, and Diff decides which rows change
 * when a new list is submitted. Holders get the three click callbacks once and tie them to the
 * bound song on every bind.
 */
package com.melterio.auto.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.melterio.auto.R
import com.melterio.auto.data.model.Song
import com.melterio.auto.databinding.ItemSongBinding

class SongAdapter(
    private val onClick: (Song) -> Unit,
    private val onFavoriteClick: (Song) -> Unit,
    private val onDownloadClick: (Song) -> Unit,
) : ListAdapter<Song, SongAdapter.SongViewHolder>(Diff) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SongViewHolder {
        // Inflates without attaching to the parent, because RecyclerView attaches the row itself.
        val binding = ItemSongBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return SongViewHolder(binding, onClick, onFavoriteClick, onDownloadClick)
    }

    override fun onBindViewHolder(holder: SongViewHolder, position: Int) {
        holder.bind(getItem(position))
    }


    private object Diff : DiffUtil.ItemCallback<Song>() {
        /**
         * Rows match by id, so a song whose fields change keeps its row and is only rebound;
         * equality then decides whether that rebind happens.
         */
        override fun areItemsTheSame(oldItem: Song, newItem: Song): Boolean = oldItem.id == newItem.id
        override fun areContentsTheSame(oldItem: Song, newItem: Song): Boolean = oldItem == newItem
    }

    class SongViewHolder(
        private val binding: ItemSongBinding,
        private val onClick: (Song) -> Unit,
        private val onFavoriteClick: (Song) -> Unit,
        private val onDownloadClick: (Song) -> Unit,
    ) : RecyclerView.ViewHolder(binding.root) {

        fun bind(song: Song) {
            binding.titleText.text = song.title
            binding.subtitleText.text = buildString {
                append(song.artist)
                // Cached takes priority over wantOffline, so a song with both flags shows only the
                // first label.
                if (song.isCached) {
                    append(" • Đã tải offline")
                } else if (song.wantOffline) {
                    append(" • Chờ tải")
                }
            }

            // Glide ties the request to the thumbnail view, so a recycled row's earlier load is
            // replaced; the placeholder shows until the image arrives.
            Glide.with(binding.thumbnail)
                .load(song.thumbnailUrl)
                .placeholder(R.drawable.ic_launcher_foreground)
                .into(binding.thumbnail)

            binding.favoriteButton.setImageResource(
                if (song.isFavorite) R.drawable.ic_favorite else R.drawable.ic_favorite_border
            )
            binding.downloadButton.setImageResource(
                when {
                    song.isCached -> R.drawable.ic_offline_ready
                    song.wantOffline -> R.drawable.ic_download
                    else -> R.drawable.ic_download
                }
            )
            // Opacity ranks the states: cached 1, waiting 0.85, neither 0.55.
            binding.downloadButton.alpha = when {
                song.isCached -> 1f
                song.wantOffline -> 0.85f
                else -> 0.55f
            }

            // Listeners are replaced on each bind, so a recycled holder reports the song it shows
            // now.
            binding.root.setOnClickListener { onClick(song) }
            binding.favoriteButton.setOnClickListener { onFavoriteClick(song) }
            binding.downloadButton.setOnClickListener { onDownloadClick(song) }
        }
    }
}

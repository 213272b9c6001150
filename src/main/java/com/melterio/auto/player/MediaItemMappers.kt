/*
 * Turns Song values into Media3 MediaItems marked playable and not browsable, using the song id as
 * media id and title, artist and optional artwork as metadata.
 */
package com.melterio.auto.player

import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import com.melterio.auto.data.model.Song

/**
 * Extension to convert a [Song] to a Media3 [MediaItem] with full metadata.
 */
fun Song.toMediaItem(): MediaItem {
    // Prefers localPath, then streamUrl, then a watch URL built from videoId; a song with none of
    // the three throws.
    val uri = localPath ?: streamUrl ?: videoId?.let { "https://www.youtube.com/watch?v=$it" }
        ?: throw IllegalArgumentException("Song $id has no playable URI")

    return MediaItem.Builder()
        .setMediaId(id)
        .setUri(uri)
        .setMediaMetadata(
            MediaMetadata.Builder()
                .setTitle(title)
                .setArtist(artist)
                .apply {
                    thumbnailUrl?.let { setArtworkUri(Uri.parse(it)) }
                }
                .setIsPlayable(true)
                .setIsBrowsable(false)
                .build()
        )
        .build()
}

/**
 * One song without a playable URI makes the whole list conversion throw.
 */
fun List<Song>.toMediaItems(): List<MediaItem> = map { it.toMediaItem() }

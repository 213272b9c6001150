/*
 * Carries a loaded playlist's id, title and songs to the caller, which shows the songs and reports
 * the title and count.
 */
package com.melterio.auto.youtube

import com.melterio.auto.data.model.Song

data class PlaylistLoadResult(
    val playlistId: String,
    val title: String,
    val songs: List<Song>,
)

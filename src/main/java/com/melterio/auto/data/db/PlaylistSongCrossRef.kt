package com.melterio.auto.data.db

import androidx.room.Entity

/** A song's place in a playlist; a song stands once in each playlist. */
@Entity(tableName = "playlist_songs", primaryKeys = ["playlistId", "songId"])
data class PlaylistSongCrossRef(
    val playlistId: String,
    val songId: String,
    val position: Int,
)

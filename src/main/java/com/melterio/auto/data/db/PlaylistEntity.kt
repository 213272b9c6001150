package com.melterio.auto.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A playlist; folders are the user's own playlists (isFolder), the default one holds the queue. */
@Entity(tableName = "playlists")
data class PlaylistEntity(
    @PrimaryKey val id: String,
    val title: String,
    val isDefault: Boolean = false,
    val isFolder: Boolean = false,
)

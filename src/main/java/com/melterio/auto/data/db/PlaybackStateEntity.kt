package com.melterio.auto.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/** The one saved playback state (id 1), read and written by PlaybackStateDao_Impl. */
@Entity(tableName = "playback_state")
data class PlaybackStateEntity(
    @PrimaryKey val id: Int = 1,
    val playlistId: String?,
    val songId: String?,
    val songIndex: Int,
    val positionMs: Long,
    val queueJson: String? = null,
)

package com.melterio.auto.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Row of table "songs", keyed by id; favorite and offline flags default to false and favoritedAt
 * to null when omitted.
 */
@Entity(tableName = "songs")
data class SongEntity(
    @PrimaryKey val id: String,
    val title: String,
    val artist: String,
    val thumbnailUrl: String?,
    val streamUrl: String?,
    val localPath: String?,
    val videoId: String?,
    val durationMs: Long,
    val cachedAt: Long?,
    val lastPlayedAt: Long?,
    // Cột "yêu thích" (mặc định false).
    val isFavorite: Boolean = false,
    val favoritedAt: Long? = null,
    // Tùy chọn "Tải ngoại tuyến" cho bài này.
    val wantOffline: Boolean = false
)

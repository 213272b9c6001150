package com.melterio.auto.data.model

/**
 * Has no timestamp fields; only id, title, artist and thumbnailUrl must be given.
 */
data class Song(
    val id: String,
    val title: String,
    val artist: String,
    val thumbnailUrl: String?,
    val streamUrl: String? = null,
    val localPath: String? = null,
    val videoId: String? = null,
    val durationMs: Long = 0,
    val isCached: Boolean = false,
    // Đánh dấu bài ưa thích.
    val isFavorite: Boolean = false,
    // Tùy chọn tải ngoại tuyến cho bài này.
    val wantOffline: Boolean = false
)

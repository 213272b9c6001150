package com.melterio.auto.youtube

/** A playable audio stream found for one video, with the video's details. */
data class StreamResolution(
    val streamUrl: String,
    val durationMs: Long,
    val title: String,
    val artist: String,
    val thumbnailUrl: String?,
)

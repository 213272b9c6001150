/*
 * Resolves the requested media items and completes the session's future with them and a start
 * index kept in range.
 */
package com.melterio.auto.service

import androidx.media3.common.MediaItem
import androidx.media3.session.MediaSession
import com.google.common.util.concurrent.SettableFuture

internal suspend fun MusicPlaybackService.resolveMediaItemsWithStart(
    mediaItems: List<MediaItem>,
    future: SettableFuture<MediaSession.MediaItemsWithStartPosition>,
    startIndex: Int,
    startPositionMs: Long,
) {
    // A failed resolution fails the future, and the session leaves the player as it was.
    val resolved = try {
        resolveMediaItems(mediaItems)
    } catch (e: Exception) {
        future.setException(e)
        // Returning skips the success path, so the future is completed only once.
        return
    }
    // The index is clamped to 0..size-1: startIndex 5 with 3 items becomes 2. With no items the
    // upper bound is coerced to 0, so the index is 0.
    future.set(
        MediaSession.MediaItemsWithStartPosition(
            resolved,
            startIndex.coerceIn(0, (resolved.size - 1).coerceAtLeast(0)),
            startPositionMs,
        ),
    )
}

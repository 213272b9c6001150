package com.melterio.auto.service

import androidx.media3.common.MediaItem
import com.google.common.util.concurrent.SettableFuture

/**
 * Completes the future with the resolved items, or with the exception when resolution fails.
 */
internal suspend fun MusicPlaybackService.resolveAddedMediaItems(
    future: SettableFuture<MutableList<MediaItem>>,
    mediaItems: List<MediaItem>,
) {
    try {
        future.set(resolveMediaItems(mediaItems).toMutableList())
    } catch (e: Exception) {
        future.setException(e)
    }
}

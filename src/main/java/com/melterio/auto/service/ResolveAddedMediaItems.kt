package com.melterio.auto.service

import androidx.media3.common.MediaItem
import com.google.common.util.concurrent.SettableFuture

/**
 * Completes the future only when resolution succeeds; a thrown exception leaves it unset.
 */
internal suspend fun MusicPlaybackService.resolveAddedMediaItems(
    future: SettableFuture<MutableList<MediaItem>>,
    mediaItems: List<MediaItem>,
) {
    future.set(resolveMediaItems(mediaItems).toMutableList())
}

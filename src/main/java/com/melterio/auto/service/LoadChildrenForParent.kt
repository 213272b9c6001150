/*
 * Maps a browse parent ID to the repository query for that node's songs. Any unrecognized ID
 * yields an empty list rather than an error.
 */
package com.melterio.auto.service

import com.melterio.auto.data.model.Song

internal suspend fun MusicPlaybackService.loadChildrenForParent(parentId: String): List<Song> {
    return when {
        parentId == MusicPlaybackService.FAVORITES_ID -> repository.getFavoriteSongs()
        parentId == MusicPlaybackService.PLAYLIST_ID -> repository.getDefaultPlaylistSongs()
        parentId == MusicPlaybackService.CACHED_ID -> repository.getCachedSongs()
        parentId == MusicPlaybackService.RECENT_ID -> repository.getRecentSongs()
        parentId == MusicPlaybackService.DEMO_ID -> repository.getDemoTracks()
        // The whole ID, prefix included, goes to getFolderSongs. The exact-ID branches above are
        // checked first.
        parentId.startsWith("folder_") -> repository.getFolderSongs(parentId)
        else -> emptyList()
    }
}

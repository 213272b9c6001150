package com.melterio.auto.service

import com.melterio.auto.data.model.Song

internal suspend fun MusicPlaybackService.loadChildrenForParent(parentId: String): List<Song> {
    // Unknown ids return an empty list rather than failing.
    return when {
        parentId == "favorites" -> repository.getFavoriteSongs()
        parentId == "playlist_default" -> repository.getDefaultPlaylistSongs()
        parentId == "cached" -> repository.getCachedSongs()
        parentId == "recent" -> repository.getRecentSongs()
        parentId == "demo" -> repository.getDemoTracks()
        // The full id, prefix included, is passed to the repository.
        parentId.startsWith("folder_") -> repository.getFolderSongs(parentId)
        else -> emptyList()
    }
}

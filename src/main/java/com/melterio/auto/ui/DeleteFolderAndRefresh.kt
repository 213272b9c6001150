/*
 * Deletes a folder, resets the browsed view if it was showing that folder, and confirms by toast.
 */
package com.melterio.auto.ui

import android.widget.Toast
import com.melterio.auto.R
import com.melterio.auto.data.db.PlaylistEntity

internal suspend fun MainActivity.deleteFolderAndRefresh(folder: PlaylistEntity) {
    repository.deleteFolder(folder.id)
    // This clears the browsed folder and empties the song list, so the deleted folder's songs no
    // longer show.
    if (browsingFolderId == folder.id) {
        browsingFolderId = null
        showSongs(emptyList())
    }
    Toast.makeText(this, R.string.folder_deleted, Toast.LENGTH_SHORT).show()
}

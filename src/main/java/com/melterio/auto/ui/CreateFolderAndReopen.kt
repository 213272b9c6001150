/*
 * Creates a folder through the repository, confirms it by toast and, when a song is given, reopens
 * that song's folder sheet.
 */
package com.melterio.auto.ui

import android.widget.Toast
import com.melterio.auto.R
import com.melterio.auto.data.model.Song

internal suspend fun MainActivity.createFolderAndReopen(name: String, reopenForSong: Song?) {
    val folder = repository.createFolder(name)
    // Shows the title of the folder the repository returned.
    Toast.makeText(this, getString(R.string.folder_created, folder.title), Toast.LENGTH_SHORT).show()
    if (reopenForSong != null) {
        showFavoriteFolderSheet(reopenForSong)
    }
}

/*
 * Applies a song's favorite flag and folder memberships from a checkbox array, then passes the
 * updated song to the screen and confirms.
 */
package com.melterio.auto.ui

import android.widget.Toast
import com.melterio.auto.R
import com.melterio.auto.data.db.PlaylistEntity
import com.melterio.auto.data.model.Song

// checked[0] is the favorite flag; checked[i + 1] belongs to folders[i].
internal suspend fun MainActivity.saveFavoriteFolders(
    song: Song,
    checked: BooleanArray,
    folders: List<PlaylistEntity>,
) {
    // Each repository call returns the updated song, which feeds the next call; checked must hold
    // at least folders.size + 1 entries or indexing throws.
    var current = repository.setFavoriteFlag(song, checked[0])
    folders.forEachIndexed { index, folder ->
        current = repository.setInFolder(current, folder.id, checked[index + 1])
    }
    // The flag is set again so the final copy reflects the chosen favorite state.
    current = current.copy(isFavorite = checked[0])
    applySongUpdate(current)
    Toast.makeText(this, R.string.folder_saved, Toast.LENGTH_SHORT).show()
}

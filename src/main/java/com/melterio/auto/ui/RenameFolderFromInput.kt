/*
 * Renames a folder to the text in the given input field and confirms with a toast.
 */
package com.melterio.auto.ui

import android.widget.EditText
import android.widget.Toast
import com.melterio.auto.R
import com.melterio.auto.data.db.PlaylistEntity

internal suspend fun MainActivity.renameFolderFromInput(folder: PlaylistEntity, input: EditText) {
    // A null text becomes an empty name.
    repository.renameFolder(folder.id, input.text?.toString().orEmpty())
    Toast.makeText(this, R.string.folder_renamed, Toast.LENGTH_SHORT).show()
}

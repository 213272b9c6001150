/*
 * Maps song ids to files in the offline_audio folder of the app's private files directory and
 * decides whether a file there counts as a finished download.
 */
package com.melterio.auto.worker

import android.content.Context
import com.melterio.auto.data.model.Song
import java.io.File

/** Where offline songs are kept: one `<id>.m4a` file each. */
object OfflineAudioStore {
    /** A file of this size or less is not a finished download. */
    private const val MIN_BYTES = 50_000L

    fun dir(context: Context): File = File(context.filesDir, "offline_audio")

    fun fileFor(context: Context, songId: String): File = File(dir(context), "$songId.m4a")

    /**
     * The size must exceed MIN_BYTES: a file of 50,000 bytes is not ready, one of 50,001 is. The
     * folder is not created here.
     */
    fun isReady(context: Context, song: Song): Boolean {
        val file = fileFor(context, song.id)
        return file.exists() && file.length() > MIN_BYTES
    }
}

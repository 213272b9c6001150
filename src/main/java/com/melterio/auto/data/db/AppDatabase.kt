/*
 * Declares the app's single Room database, file melterio.db, over songs, playlists, their
 * membership links and the saved playback state, with one DAO per table; create only builds a new
 * instance, so MelteRioApp holds the one the app shares.
 */
package com.melterio.auto.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [SongEntity::class, PlaylistEntity::class, PlaylistSongCrossRef::class, PlaybackStateEntity::class],
    version = 1,
    exportSchema = false,
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun songDao(): SongDao
    abstract fun playlistDao(): PlaylistDao
    abstract fun playlistSongDao(): PlaylistSongDao
    abstract fun playbackStateDao(): PlaybackStateDao

    companion object {
        fun create(context: Context): AppDatabase =
            Room.databaseBuilder(context, AppDatabase::class.java, "melterio.db").build()
    }
}

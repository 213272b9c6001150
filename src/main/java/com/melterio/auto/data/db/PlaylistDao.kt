/*
 * Room queries for playlists: folders are listed by title ignoring case, the default playlist is
 * found by its flag, and upsert replaces a row with the same id.
 */
package com.melterio.auto.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface PlaylistDao {
    @Query("SELECT * FROM playlists WHERE isFolder = 1 ORDER BY title COLLATE NOCASE")
    suspend fun getFolders(): List<PlaylistEntity>

    @Query("SELECT * FROM playlists WHERE id = :id LIMIT 1")
    suspend fun getById(id: String): PlaylistEntity?

    @Query("SELECT * FROM playlists WHERE isDefault = 1 LIMIT 1")
    suspend fun getDefault(): PlaylistEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(playlist: PlaylistEntity)

    /**
     * Touches only the playlists table; rows in playlist_songs for this id are left as they are.
     */
    @Query("DELETE FROM playlists WHERE id = :id")
    suspend fun deleteById(id: String)
}

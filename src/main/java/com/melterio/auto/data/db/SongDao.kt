/*
 * Room access to the songs table: lookups by id, lists of recent, favourite, downloaded and
 * offline-wanted songs, a replacing upsert, and updates that change only the cache, favourite or
 * offline columns of one row.
 */
package com.melterio.auto.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface SongDao {
    @Query("SELECT * FROM songs WHERE id = :id LIMIT 1")
    suspend fun getById(id: String): SongEntity?

    /** Most recently saved first. */
    @Query("SELECT * FROM songs WHERE lastPlayedAt IS NOT NULL ORDER BY lastPlayedAt DESC LIMIT :limit")
    suspend fun getRecent(limit: Int = 50): List<SongEntity>

    /** Most recently favourited first. */
    @Query("SELECT * FROM songs WHERE isFavorite = 1 ORDER BY favoritedAt DESC")
    suspend fun getFavorites(): List<SongEntity>

    /** Songs with a downloaded file, newest download first. */
    @Query("SELECT * FROM songs WHERE localPath IS NOT NULL ORDER BY cachedAt DESC")
    suspend fun getCached(): List<SongEntity>

    /**
     * Unordered, and every flagged song is included whether or not its file is already downloaded.
     */
    @Query("SELECT * FROM songs WHERE wantOffline = 1")
    suspend fun getWantOffline(): List<SongEntity>

    /**
     * REPLACE writes every column from the entity passed; Song.toEntity(existing) is the mapper
     * that carries stored values over.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(song: SongEntity)

    /**
     * Changes only the two cache columns; passing nulls marks the song as not downloaded, and
     * toSong then reports isCached false.
     */
    @Query("UPDATE songs SET localPath = :localPath, cachedAt = :cachedAt WHERE id = :id")
    suspend fun updateCache(id: String, localPath: String?, cachedAt: Long?)

    /**
     * favoritedAt sets the order of getFavorites, where in SQLite rows with a null favoritedAt
     * sort last under DESC.
     */
    @Query("UPDATE songs SET isFavorite = :favorite, favoritedAt = :favoritedAt WHERE id = :id")
    suspend fun setFavorite(id: String, favorite: Boolean, favoritedAt: Long?)

    @Query("UPDATE songs SET wantOffline = :want WHERE id = :id")
    suspend fun setWantOffline(id: String, want: Boolean)
}

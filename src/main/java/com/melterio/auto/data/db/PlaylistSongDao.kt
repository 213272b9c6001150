/*
 * Keeps the ordered membership of songs in playlists: songs are read back in position order
 * through a join with playlist_songs, a playlist can be emptied or checked for one song, and links
 * can be added or removed. The key is (playlistId, songId), so upserting a song that is already in
 * a playlist replaces its link and moves it to the new position instead of adding a second entry.
 */
package com.melterio.auto.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface PlaylistSongDao {
    /**
     * The inner join skips links whose song row is missing, so the list can be shorter than the
     * playlist's link count.
     */
    @Query(
        "SELECT songs.* FROM songs INNER JOIN playlist_songs ON songs.id = playlist_songs.songId " +
            "WHERE playlist_songs.playlistId = :playlistId ORDER BY playlist_songs.position"
    )
    suspend fun getSongsForPlaylist(playlistId: String): List<SongEntity>

    @Query("DELETE FROM playlist_songs WHERE playlistId = :playlistId")
    suspend fun clearPlaylist(playlistId: String)

    @Query("SELECT COUNT(*) FROM playlist_songs WHERE playlistId = :playlistId AND songId = :songId")
    suspend fun countMembership(playlistId: String, songId: String): Int

    /** One past the last position; 0 for an empty playlist. */
    @Query("SELECT COALESCE(MAX(position) + 1, 0) FROM playlist_songs WHERE playlistId = :playlistId")
    suspend fun nextPosition(playlistId: String): Int

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(ref: PlaylistSongCrossRef)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(refs: List<PlaylistSongCrossRef>)

    @Query("DELETE FROM playlist_songs WHERE playlistId = :playlistId AND songId = :songId")
    suspend fun removeSong(playlistId: String, songId: String)
}

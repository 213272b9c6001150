/*
 * Reads and writes the single playback_state row: every query pins id 1 and save replaces any row
 * with the same id, so observe emits null until the first save and then the latest state.
 */
package com.melterio.auto.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface PlaybackStateDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun save(state: PlaybackStateEntity)

    @Query("SELECT * FROM playback_state WHERE id = 1 LIMIT 1")
    suspend fun get(): PlaybackStateEntity?

    @Query("SELECT * FROM playback_state WHERE id = 1 LIMIT 1")
    fun observe(): Flow<PlaybackStateEntity?>
}

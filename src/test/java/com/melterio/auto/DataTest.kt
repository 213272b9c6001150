/*
 * Exercises the app's Room DAOs on the live application database, plus the merge of an incoming
 * Song into its stored row. Each test writes rows built by row() through a DAO, then reads them
 * back through queries that sort, filter, limit or clear, so the assertions pin each query's order
 * and filter. The first checks in two tests expect nothing stored yet.
 */
package com.melterio.auto

import com.melterio.auto.data.db.PlaybackStateEntity
import com.melterio.auto.data.db.PlaylistSongCrossRef
import com.melterio.auto.data.db.SongEntity
import com.melterio.auto.data.db.toEntity
import com.melterio.auto.data.model.Song
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataTest {
    /**
     * A getter rather than a stored value, so each use reads the database of the application
     * created for the running test.
     */
    private val db get() = MelteRioApp.instance.database

    /**
     * Fills the fixed fields and repeats the id. isFavorite is true exactly when favoritedAt is
     * given, and wantOffline only for ids ending in "w", so "dw" is the one row wanted offline
     * below.
     */
    private fun row(id: String, playedAt: Long? = null, favoritedAt: Long? = null, path: String? = null, cachedAt: Long? = null) =
        SongEntity(id, "Title $id", "Artist", null, null, path, id, 0, cachedAt, playedAt,
            isFavorite = favoritedAt != null, favoritedAt = favoritedAt, wantOffline = id.endsWith("w"))

    @Test
    fun songQueriesOrderAndFilter() = runBlocking {
        val songs = db.songDao()
        // Six rows. Played times are a 10, b 30, c 20, dw none, e 40 and f 50. Favourites are b
        // (at 1) and c (at 5). Cached rows are e (at 2) and f (at 9).
        listOf(row("a", 10), row("b", 30, favoritedAt = 1), row("c", 20, favoritedAt = 5), row("dw"),
            row("e", 40, path = "/e.m4a", cachedAt = 2), row("f", 50, path = "/f.m4a", cachedAt = 9)).forEach { songs.upsert(it) }
        // Recent is newest play first, so the top three are f 50, e 40 and b 30. dw was never
        // played and is left out, which is why the unlimited call gives five.
        assertEquals(listOf("f", "e", "b"), songs.getRecent(3).map { it.id })
        assertEquals(5, songs.getRecent().size)
        // c, favourited at 5, comes before b at 1, so favourites are newest first. The cached list
        // puts f (9) before e (2) the same way.
        assertEquals(listOf("c", "b"), songs.getFavorites().map { it.id })
        assertEquals(listOf("f", "e"), songs.getCached().map { it.id })
        assertEquals(listOf("dw"), songs.getWantOffline().map { it.id })
        // Clearing the flag and the cache path each drop a row from its own list, and the other
        // row in that list stays.
        songs.setFavorite("c", false, null)
        songs.updateCache("f", null, null)
        assertEquals(listOf("b"), songs.getFavorites().map { it.id })
        assertEquals(listOf("e"), songs.getCached().map { it.id })
    }

    @Test
    fun folderMembershipKeepsPositions() = runBlocking {
        // The song rows are stored before any membership refers to them.
        listOf("a", "b", "c").forEach { db.songDao().upsert(row(it)) }
        val members = db.playlistSongDao()
        // An empty folder starts at position 0. After b and a take 0 and 1, c is added at 2, so
        // the next position becomes 3.
        assertEquals(0, members.nextPosition("f1"))
        // Listing follows position, not insertion order or id: b at 0 comes before a at 1.
        members.upsertAll(listOf(PlaylistSongCrossRef("f1", "b", 0), PlaylistSongCrossRef("f1", "a", 1)))
        members.upsert(PlaylistSongCrossRef("f1", "c", members.nextPosition("f1")))
        // c also belongs to f2, so clearing f1 below must leave f2's membership in place.
        members.upsert(PlaylistSongCrossRef("f2", "c", 0))
        assertEquals(listOf("b", "a", "c"), members.getSongsForPlaylist("f1").map { it.id })
        assertEquals(3, members.nextPosition("f1"))
        // Removal affects one folder and song pair only: b's count in f1 stays at 1.
        members.removeSong("f1", "a")
        assertEquals(0, members.countMembership("f1", "a"))
        assertEquals(1, members.countMembership("f1", "b"))
        members.clearPlaylist("f1")
        assertTrue(members.getSongsForPlaylist("f1").isEmpty())
        assertEquals(listOf("c"), members.getSongsForPlaylist("f2").map { it.id })
    }

    @Test
    fun playbackStateIsOneRowWithId1() = runBlocking {
        // Saves go to one row. Two saves with the default id leave the second. A save with id 2
        // does not change what get returns, which is still row 1 from the second save, with a null
        // last field.
        val states = db.playbackStateDao()
        assertNull(states.get())
        states.save(PlaybackStateEntity(playlistId = "default", songId = "a", songIndex = 0, positionMs = 5))
        states.save(PlaybackStateEntity(playlistId = "default", songId = "b", songIndex = 1, positionMs = 9))
        states.save(PlaybackStateEntity(id = 2, playlistId = "other", songId = "c", songIndex = 2, positionMs = 1))
        assertEquals(PlaybackStateEntity(1, "default", "b", 1, 9, null), states.get())
        // observe emits that same row as its first value.
        assertEquals("b", states.observe().first()?.songId)
    }

    @Test
    fun savingASongKeepsItsStoredStateAndStampsPlayedTime() {
        // The stored row holds a path, cache time, favourite time and offline wish that the
        // incoming Song does not carry.
        val stored = row("a", playedAt = 1, favoritedAt = 7, path = "/a.m4a", cachedAt = 3).copy(wantOffline = true)
        val before = System.currentTimeMillis()
        // toEntity takes title and artist from the new Song and keeps local state from the stored
        // row. It stamps lastPlayedAt with the current time, hence the lower bound taken just
        // before the call.
        val merged = Song("a", "New title", "New artist", "http://img").toEntity(stored)
        assertEquals("/a.m4a", merged.localPath)
        assertTrue(merged.isFavorite && merged.wantOffline)
        assertEquals(7L, merged.favoritedAt)
        assertEquals(3L, merged.cachedAt)
        assertEquals("New title", merged.title)
        assertTrue(merged.lastPlayedAt!! >= before)
    }
}

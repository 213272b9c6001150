/*
 * Tests SearchRepository against the local catalogue. JUnit makes a new instance per test, so each
 * test starts its own CatalogueServer as a field and the @After stop closes it. Every test
 * therefore sees the same videos v1 to v4 and playlists PL1 and PL2. It covers search with a local
 * fallback, playlist links, the sources resolveSong tries and the cache-only refusal, checking
 * both results and what was saved to the database.
 */
package com.melterio.auto

import com.melterio.auto.data.model.Song
import com.melterio.auto.worker.OfflineAudioStore
import com.melterio.auto.youtube.SearchRepository
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class YouTubeTest {
    private val server = CatalogueServer()
    private val app get() = MelteRioApp.instance
    private val repository by lazy { SearchRepository() }

    @After
    fun stop() = server.close()

    @Test
    fun searchListsCatalogueMatchesButNoLiveStreams() = runBlocking {
        // Both words match the uploader Road Band of all four videos. The missing v4, the live
        // one, shows that live streams are dropped.
        val songs = repository.searchYouTube("  road   band ")
        assertEquals(listOf("v1", "v2", "v3"), songs.map { it.id })
        assertEquals("Highway Song", songs[0].title)
        // The catalogue's 200 s duration arrives as 200,000 ms.
        assertEquals(200_000L, songs[0].durationMs)
        assertEquals("Highway Song", app.database.songDao().getById("v1")?.title)
    }

    @Test
    fun failedSearchFallsBackToLocalMatches() = runBlocking {
        // Run while the server is up, so v1 is in the database for the local fallback.
        repository.searchYouTube("highway")
        repository.setFavoriteFlag(Song("f1", "Highway Blues", "Someone", null), true)
        // With the server stopped and the property cleared, every remote lookup fails.
        server.close()
        assertEquals(listOf("f1", "v1"), repository.searchYouTube("HIGHWAY").map { it.id })
        try {
            repository.searchYouTube("nothing like this")
            fail("a failed search with no local match must fail")
        } catch (expected: Exception) {
        }
        assertTrue(repository.searchLocal("   ").isEmpty())
    }

    @Test
    fun aWatchLinkWithAListLoadsThePlaylist() = runBlocking {
        val playlist = repository.loadFromUrl("https://www.youtube.com/watch?v=v2&list=PL1")
        assertEquals("PL1" to "Road Trip", playlist.playlistId to playlist.title)
        assertEquals(listOf("v1", "v2"), app.database.playlistSongDao().getSongsForPlaylist("PL1").map { it.id })
        // PL2's 101 videos span two 100-item pages, so a count of 101 shows the second page was
        // fetched too.
        assertEquals(101, repository.loadFromUrl("https://www.youtube.com/playlist?list=PL2").songs.size)
    }

    @Test
    fun resolveSongPrefersLocalFilesThenKnownStreamsThenALookup() = runBlocking {
        val bigFile = File(app.filesDir, "big.m4a").apply { writeBytes(ByteArray(60_000)) }
        val smallFile = File(app.filesDir, "small.m4a").apply { writeBytes(ByteArray(50_000)) }
        val local = repository.resolveSong(Song("x", "X", "A", null, streamUrl = "http://s", localPath = bigFile.path))
        assertEquals(bigFile.path to true, local.localPath to local.isCached)

        repository.searchYouTube("night drive")
        // A 50,001-byte file goes in the offline store, against the 50,000-byte file the song
        // names as localPath. The stored one is chosen and saved.
        OfflineAudioStore.fileFor(app, "v2").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(50_001)) }
        val stored = repository.resolveSong(Song("v2", "V", "A", null, localPath = smallFile.path))
        assertEquals(OfflineAudioStore.fileFor(app, "v2").path, stored.localPath)
        assertEquals(stored.localPath, app.database.songDao().getById("v2")?.localPath)

        assertEquals("http://s", repository.resolveSong(Song("y", "Y", "A", null, streamUrl = "http://s")).streamUrl)
        // Only an id is known, so the title and audio URL come from a catalogue lookup.
        val looked = repository.resolveSong(Song("v1", "?", "?", null))
        assertEquals("${server.base}/audio/v1/60000" to "Highway Song", looked.streamUrl to looked.title)
        assertEquals(looked.streamUrl, app.database.songDao().getById("v1")?.streamUrl)
    }

    @Test
    fun cacheOnlyRefusesSongsWithoutALocalFile() = runBlocking {
        app.preferences.cacheOnly = true
        // One song has a stream URL and the other has nothing. Both must be refused with
        // IllegalStateException.
        for (song in listOf(Song("v1", "V", "A", null, streamUrl = "http://s"), Song("v2", "V", "A", null))) {
            try {
                repository.resolveSong(song)
                fail("cache-only mode must not stream")
            } catch (expected: IllegalStateException) {
            }
        }
        // Refusing must leave no offline file behind for v1.
        assertFalse(File(app.filesDir, "offline_audio/v1.m4a").exists())
    }
}

/*
 * Tests MusicPlaybackService from the car side through real MediaBrowser connections in
 * Robolectric, with a fresh CatalogueServer per test behind searches. Each test calls start, which
 * activates the licence, starts the service and connects once so a session exists, then seeds data
 * through SearchRepository or the DAOs and checks what a browser sees and what the service's
 * player does. waitFor polls for asynchronous results; settle is used where the point is that
 * nothing changes.
 */
package com.melterio.auto

import android.content.ComponentName
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaBrowser
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.SessionError
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import com.melterio.auto.data.db.PlaybackStateEntity
import com.melterio.auto.data.model.Song
import com.melterio.auto.service.MusicPlaybackService
import com.melterio.auto.youtube.SearchRepository
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The car side as Android Auto reaches it: a MediaBrowser connected to MusicPlaybackService. */
@RunWith(RobolectricTestRunner::class)
class CarTest {
    private val server = CatalogueServer()
    /**
     * A getter, so the instance is read when used, after Robolectric has created the Application
     * for this test.
     */
    private val app get() = MelteRioApp.instance
    private val repository by lazy { SearchRepository() }
    private lateinit var service: MusicPlaybackService

    @After
    fun stop() {
        // Guarded because a test that fails before a service is started leaves the lateinit unset;
        // the server is closed either way.
        if (::service.isInitialized) service.onDestroy()
        server.close()
    }

    private fun <T> ListenableFuture<T>.await(): T {
        waitFor { isDone }
        return get()
    }

    private fun start(): MusicPlaybackService {
        activateLicence(app)
        service = startPlaybackService()
        browser() // the session is added to the service once a controller connects
        return service
    }

    private fun browser(packageName: String = app.packageName) = connectBrowser(packageName)

    /**
     * Read anew on every use from the first session of the service that start set.
     */
    private val player: Player get() = service.mediaSessions()[0].player

    /**
     * Media ids of the service player's whole queue in order, e.g. [v3, v1] after a play intent
     * whose unknown id was dropped.
     */
    private fun queueIds() = (0 until player.mediaItemCount).map { player.getMediaItemAt(it).mediaId }

    /**
     * Ids of up to 100 children from page 0; !! makes an error result fail the test.
     */
    private fun MediaBrowser.children(id: String) = getChildren(id, 0, 100, null).await().value!!.map { it.mediaId }

    private fun MusicPlaybackService.mediaSessions() = sessions

    @Test
    fun browseListsTheNodesAndTheirSongs() = runBlocking<Unit> {
        start()
        // Each node gets different songs so they can be told apart: v1 and v2 in the default
        // queue, v3 favourite, v2 in the new folder, and only v1 downloaded.
        repository.saveAsDefaultQueue(repository.searchYouTube("road band").take(2))
        repository.setFavoriteFlag(Song("v3", "Short Clip", "Road Band", null), true)
        val folder = repository.createFolder("Trips")
        repository.setInFolder(Song("v2", "Night Drive", "Road Band", null), folder.id, true)
        // Writing a path directly marks v1 as cached with no download; 1L only fills cachedAt.
        app.database.songDao().updateCache("v1", "/offline/v1.m4a", 1L)
        val browser = browser()
        val root = browser.getLibraryRoot(null).await()
        assertEquals(MusicPlaybackService.ROOT_ID, root.value!!.mediaId)
        assertTrue(root.params!!.extras.getBoolean("android.media.browse.SEARCH_SUPPORTED"))
        // The root lists these nodes in this fixed order and no folders, yet a folder id can still
        // be browsed directly, and an unknown id gives an empty success rather than an error.
        assertEquals(listOf("playlist_default", "favorites", "cached", "recent", "demo"), browser.children("root"))
        assertEquals(listOf("v1", "v2"), browser.children("playlist_default"))
        assertEquals(listOf("v3"), browser.children("favorites"))
        assertEquals(listOf("v1"), browser.children("cached"))
        // Compared as a set, so only which songs are recent is checked, not their order.
        assertEquals(setOf("v1", "v2", "v3"), browser.children("recent").toSet())
        assertEquals(listOf("demo_1", "demo_2", "demo_3"), browser.children("demo"))
        assertEquals(listOf("v2"), browser.children(folder.id))
        assertTrue(browser.children("nothing").isEmpty())
    }

    @Test
    fun getItemFindsQueuedOrRecentSongsOnly() = runBlocking {
        start()
        // After searchYouTube, getItem finds v1 by id; an id never stored gives ERROR_BAD_VALUE
        // instead of an item.
        repository.searchYouTube("highway")
        val browser = browser()
        assertEquals("Highway Song", browser.getItem("v1").await().value!!.mediaMetadata.title)
        assertEquals(SessionError.ERROR_BAD_VALUE, browser.getItem("unknown").await().resultCode)
    }

    @Test
    fun searchFromTheCarSavesAndPlaysTheResults() = runBlocking {
        start()
        var told: Pair<String, Int>? = null
        // The listener records the query and count the service announces after a search.
        val browser = connectBrowser(listener = object : MediaBrowser.Listener {
            override fun onSearchResultChanged(browser: MediaBrowser, query: String, itemCount: Int, params: MediaLibraryService.LibraryParams?) {
                told = query to itemCount
            }
        })
        // The padded query is normalised, so both the callback and getSearchResult use "road
        // band"; the three results are also saved as the default playlist and queued to play from
        // v1.
        browser.search("  road   band ", null).await()
        waitFor { told != null }
        assertEquals("road band" to 3, told)
        val results = browser.getSearchResult("road band", 0, 10, null).await().value!!
        assertEquals(listOf("v1", "v2", "v3"), results.map { it.mediaId })
        assertEquals(listOf("v1", "v2", "v3"), app.database.playlistSongDao().getSongsForPlaylist("default").map { it.id })
        waitFor { player.mediaItemCount == 3 }
        assertEquals("v1", player.currentMediaItem!!.mediaId)
        assertTrue(player.playWhenReady)
    }

    @Test
    fun itemsChosenInTheCarResolveTheirStreamsAndKeepTheStartInside() = runBlocking {
        start()
        repository.searchYouTube("road band")
        val browser = browser()
        val folder = MediaItem.Builder().setMediaId("favorites")
            .setMediaMetadata(MediaMetadata.Builder().setIsBrowsable(true).setIsPlayable(false).build()).build()
        // The browsable, non-playable node is dropped, so the player holds two items and start
        // index 2 in the browser's list becomes 1.
        val items = listOf(folder, item("v1"), item("v2"))
        browser.setMediaItems(items, 2, 0)
        waitFor { player.mediaItemCount == 2 }
        assertEquals(1, player.currentMediaItemIndex)
        // Each bare id gets its stream URL from the catalogue server; the last path segment
        // differs per song, 60000 for v2 and 1000 for v3.
        assertEquals("${server.base}/audio/v2/60000", player.getMediaItemAt(1).localConfiguration!!.uri.toString())
        browser.addMediaItems(listOf(item("v3")))
        waitFor { player.mediaItemCount == 3 }
        assertEquals("${server.base}/audio/v3/1000", player.getMediaItemAt(2).localConfiguration!!.uri.toString())
        // With cacheOnly on, adding v1, which has no downloaded file here, leaves the queue at
        // three; settle gives the service time, since the check is that nothing arrives.
        app.preferences.cacheOnly = true
        browser.addMediaItems(listOf(item("v1")))
        settle()
        assertEquals(3, player.mediaItemCount)
    }

    /**
     * Read anew on each call, so waitFor can poll the saved state.
     */
    private fun savedSongId() = runBlocking { app.database.playbackStateDao().get()?.songId }

    /**
     * A bare item with only an id; the service has to fill in metadata and stream.
     */
    private fun item(id: String) = MediaItem.Builder().setMediaId(id).build()

    @Test
    fun playerCommandsReachTheServicePlayer() = runBlocking {
        start()
        // The search runs inside also, so the songs are stored before playSongsIntent is built and
        // sent.
        service.onStartCommand(MusicPlaybackService.playSongsIntent(app, listOf("v1", "v2", "v3").also {
            repository.searchYouTube("road band")
        }), 0, 1)
        waitFor { player.mediaItemCount == 3 }
        val browser = browser()
        // The browser's own view of the queue is awaited before any command is sent.
        waitFor { browser.mediaItemCount == 3 }
        browser.pause()
        waitFor { !player.playWhenReady }
        browser.play()
        waitFor { player.playWhenReady }
        browser.seekToNext()
        waitFor { player.currentMediaItemIndex == 1 }
        // With the position at 5 s, seekToPrevious restarts item 1 instead of stepping back, so
        // the index stays 1; the second call, near the start, moves to item 0.
        browser.seekTo(1, 5_000)
        waitFor { player.currentPosition >= 5_000 }
        browser.seekToPrevious()
        waitFor { player.currentPosition < 5_000 }
        assertEquals(1, player.currentMediaItemIndex)
        browser.seekToPrevious()
        waitFor { player.currentMediaItemIndex == 0 }
        // After stop the queue still holds all three items.
        browser.stop()
        waitFor { !player.playWhenReady }
        assertEquals(3, player.mediaItemCount)
    }

    @Test
    fun aCarConnectingResumesTheSavedPlaylistUnlessTheUserStopped() = runBlocking {
        start()
        repository.saveAsDefaultQueue(repository.searchYouTube("road band").take(2))
        // The saved state points at v2, index 1, 1234 ms into the two-song default playlist.
        app.database.playbackStateDao().save(PlaybackStateEntity(playlistId = "default", songId = "v2", songIndex = 1, positionMs = 1_234))
        // A connection under the app's own package does not resume: the player stays empty.
        browser()
        settle()
        assertEquals(0, player.mediaItemCount)
        // Connecting under the car package rebuilds the queue, makes v2 current at the saved
        // position or later, and sets playWhenReady.
        browser("com.google.android.projection.gearhead")
        waitFor { player.mediaItemCount == 2 }
        assertEquals("v2", player.currentMediaItem!!.mediaId)
        assertTrue(player.currentPosition >= 1_234)
        assertTrue(player.playWhenReady)

        // After the player is stopped, ACTION_RESUME_ON_CONNECT and another car connection leave
        // playback paused.
        player.stop()
        service.onStartCommand(android.content.Intent(MusicPlaybackService.ACTION_RESUME_ON_CONNECT), 0, 2)
        browser("com.google.android.projection.gearhead")
        settle()
        assertFalse(player.playWhenReady)
    }

    @Test
    fun startCommandsResumePlaySongsAndPlayTheDemo() = runBlocking {
        start()
        repository.saveAsDefaultQueue(repository.searchYouTube("road band").take(2))
        app.database.playbackStateDao().save(PlaybackStateEntity(playlistId = "default", songId = "v2", songIndex = 1, positionMs = 0))
        // The resume command restores the saved queue and song with no browser connecting.
        service.onStartCommand(android.content.Intent(MusicPlaybackService.ACTION_RESUME_ON_CONNECT), 0, 1)
        waitFor { queueIds() == listOf("v1", "v2") && player.playWhenReady }
        assertEquals("v2", player.currentMediaItem!!.mediaId)

        // "gone" has no stored song and is dropped, so the queue is [v3, v1] and start index 1
        // still lands on v1.
        service.onStartCommand(MusicPlaybackService.playSongsIntent(app, listOf("v3", "v1", "gone"), startIndex = 1), 0, 2)
        waitFor { queueIds() == listOf("v3", "v1") }
        assertEquals("v1", player.currentMediaItem!!.mediaId)

        // The demo action replaces the queue with the three demo items.
        service.onStartCommand(android.content.Intent(MusicPlaybackService.ACTION_PLAY_DEMO), 0, 3)
        waitFor { queueIds() == listOf("demo_1", "demo_2", "demo_3") }
    }

    @Test
    fun playbackStateIsSavedOnTrackChangeAndPause() = runBlocking {
        start()
        repository.searchYouTube("road band")
        service.onStartCommand(MusicPlaybackService.playSongsIntent(app, listOf("v1", "v2")), 0, 1)
        waitFor { player.mediaItemCount == 2 }
        // Moving to item 1 must write the state with v2 and index 1; savedSongId is polled, since
        // the save is not awaited here.
        player.seekTo(1, 2_000)
        waitFor { savedSongId() == "v2" }
        assertEquals(1, app.database.playbackStateDao().get()!!.songIndex)
    }

    @Test
    fun theServiceRunsInTheForegroundWithItsNotification() {
        start()
        val shadow = shadowOf(service)
        // Checks the id and notification last passed to startForeground: the small icon and the
        // android.title extra come from NotificationHelper's builder.
        assertEquals(1001, shadow.lastForegroundNotificationId)
        val notification = shadow.lastForegroundNotification
        assertNotNull(notification)
        assertEquals(R.drawable.ic_music_note, notification.smallIcon.resId)
        assertEquals("MelteRio Auto", notification.extras.getString("android.title"))
    }

    @Test
    fun withoutALicenceTheServiceGivesNoSession() {
        // No activateLicence here: the service stops itself at once, and even after a resume
        // command a browser cannot connect, so the connection future fails.
        service = startPlaybackService()
        assertTrue(shadowOf(service).isStoppedBySelf)
        service.onStartCommand(android.content.Intent(MusicPlaybackService.ACTION_RESUME_ON_CONNECT), 0, 1)
        val token = SessionToken(app, ComponentName(app, MusicPlaybackService::class.java))
        val future = MediaBrowser.Builder(app, token).buildAsync()
        waitFor { future.isDone }
        assertTrue(runCatching { future.get() }.isFailure)
    }
}

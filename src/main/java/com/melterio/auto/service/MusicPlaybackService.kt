/*
 * Hosts the media library session that car head units and other controllers use to browse songs
 * and control playback, and saves the player's position to the database as playback changes.
 * onCreate builds the player and session only after the licence check passes, and every later
 * entry point checks that this setup happened. Intents and session callbacks hand their work to a
 * coroutine scope on the main thread; callbacks that must answer asynchronously return a
 * SettableFuture that the coroutine completes. currentQueue holds the Song objects behind the
 * latest browsed or played list, so item lookups can skip the database. Playback starts from one
 * resolved song, and the songs before and after it are then resolved and added around it.
 */
package com.melterio.auto.service

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession
import androidx.media3.session.SessionError
import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture
import com.melterio.auto.MelteRioApp
import com.melterio.auto.R
import com.melterio.auto.data.db.PlaybackStateEntity
import com.melterio.auto.data.db.toSong
import com.melterio.auto.data.model.Song
import com.melterio.auto.license.LicenseManager
import com.melterio.auto.player.PlayerManager
import com.melterio.auto.player.toMediaItem
import com.melterio.auto.player.toMediaItems
import com.melterio.auto.ui.MainActivity
import com.melterio.auto.worker.OfflineAudioStore
import com.melterio.auto.youtube.SearchRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * MediaLibraryService — Android Auto thấy thư viện và điều khiển phát.
 */
class MusicPlaybackService : MediaLibraryService() {

    /**
     * Assigned only in onCreate, after the licence check passes.
     */
    private lateinit var playerManager: PlayerManager
    /**
     * Null before onCreate builds it and again after onDestroy; onGetSession hands this to
     * controllers as is.
     */
    private var mediaLibrarySession: MediaLibrarySession? = null
    /**
     * A SupervisorJob keeps one failing child coroutine from cancelling the others, and
     * Main.immediate runs launched work at once when the caller is already on the main thread, so
     * player calls stay on that thread.
     */
    private val serviceJob = SupervisorJob()
    private val serviceScope = CoroutineScope(serviceJob + Dispatchers.Main.immediate)

    internal val repository = SearchRepository()
    internal val db = MelteRioApp.instance.database
    private val prefs = MelteRioApp.instance.preferences
    /**
     * Replaced as a whole and never changed in place. It is written by resolveMediaItems,
     * playSongs and loadChildren, and read by onGetItem and resolveMediaItems.
     */
    private var currentQueue: List<Song> = emptyList()
    /** Kết quả tìm gần nhất từ giọng nói trên xe */
    internal var lastVoiceSearch: List<Song> = emptyList()

    override fun onCreate() {
        super.onCreate()
        // Without activation the service stops and playerManager stays uninitialized. That is why
        // later code, onStartCommand included, checks isInitialized, and why onGetSession returns null.
        if (!LicenseManager.isActivated(this)) {
            stopSelf()
            return
        }
        playerManager = PlayerManager(this)
        // Saves state on every track change and whenever playback stops or pauses, so a later
        // resume can restore the song and position.
        playerManager.addListener(object : Player.Listener {
            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                // Passes the new item's id explicitly instead of relying on the default
                // currentMediaId argument.
                mediaItem?.mediaId?.let { id ->
                    serviceScope.launch { persistPlaybackState(id) }
                }
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                // Saves only when playing stops, not when it starts.
                if (!isPlaying) serviceScope.launch { persistPlaybackState() }
            }
        })
        // The session activity opens MainActivity; SINGLE_TOP reuses an instance already on top
        // instead of stacking a new one, and FLAG_IMMUTABLE is required for PendingIntents on
        // recent Android versions.
        mediaLibrarySession = MediaLibrarySession.Builder(this, playerManager.player, libraryCallback)
            .setSessionActivity(
                PendingIntent.getActivity(
                    this, 0,
                    Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
            )
            .build()
        // The service has to enter the foreground with a notification; the !! holds because the
        // session was assigned just above.
        startForeground(
            1001,
            NotificationHelper.buildPlaybackNotification(this, mediaLibrarySession!!)
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Without a licence onCreate stopped the service and left playerManager uninitialized.
        if (!::playerManager.isInitialized) return START_NOT_STICKY
        // A null intent or an unknown action starts nothing and only reaches super.
        when (intent?.action) {
            ACTION_PLAY_DEMO -> serviceScope.launch {
                val demo = repository.getDemoTracks()
                playSongs(demo)
            }
            ACTION_PLAY_SONGS -> {
                // A missing extra gives an empty list, and playSongIds then returns without
                // playing.
                val ids = intent.getStringArrayListExtra(EXTRA_SONG_IDS) ?: emptyList()
                val startIndex = intent.getIntExtra(EXTRA_START_INDEX, 0)
                serviceScope.launch { playSongIds(ids, startIndex) }
            }
            ACTION_RESUME_ON_CONNECT -> serviceScope.launch { connectForCar() }
        }
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaLibrarySession? =
        mediaLibrarySession

    /**
     * Closing the app's task stops playback and ends the service, including its foreground
     * notification.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        if (::playerManager.isInitialized) {
            playerManager.pause()
            playerManager.player.stop()
        }
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        if (::playerManager.isInitialized) {
            // NonCancellable keeps this last save out of serviceJob, which is cancelled below.
            serviceScope.launch(NonCancellable) { persistPlaybackState() }
            mediaLibrarySession?.player?.release()
            mediaLibrarySession?.release()
            mediaLibrarySession = null
            playerManager.release()
        }
        // Runs after the save above is launched; the NonCancellable coroutine survives this
        // cancel.
        serviceJob.cancel()
        super.onDestroy()
    }

    /** Resolves playable items from the queue or database; browsable items are dropped. */
    internal suspend fun resolveMediaItems(list: List<MediaItem>): List<MediaItem> {
        // Each non-browsable item is looked up first in currentQueue and then in the database, and
        // a song found either way is resolved through the repository; a failure in resolveSong
        // propagates to the caller. Example: [folder A, song X in the database, unknown Y] gives
        // [X resolved, Y as passed] and currentQueue becomes [X].
        val resolved = mutableListOf<MediaItem>()
        val songs = mutableListOf<Song>()
        for (item in list) {
            if (item.mediaMetadata.isBrowsable == true) continue
            val song = currentQueue.find { it.id == item.mediaId }
                ?: db.songDao().getById(item.mediaId)?.toSong()
            if (song != null) {
                val ready = repository.resolveSong(song)
                songs.add(ready)
                resolved.add(ready.toMediaItem())
            } else {
                resolved.add(item)
            }
        }
        // currentQueue is replaced only when at least one song was found, so a list of unknown
        // items leaves it unchanged.
        if (songs.isNotEmpty()) currentQueue = songs
        // When every item was browsable, the input list is returned unchanged.
        return if (resolved.isEmpty()) list else resolved
    }

    private suspend fun playSongIds(ids: List<String>, startIndex: Int = 0) {
        // Ids with no row in the database are dropped, and the others keep their order. The start
        // index, which counts the ids, moves back by the dropped ids before it.
        val songs = ids.mapNotNull { id -> db.songDao().getById(id)?.toSong() }
        if (songs.isEmpty()) return
        // Example: ids [a, b, c, d] with b missing and startIndex 2 (c) give songs [a, c, d];
        // take(2) holds one dropped id, so playback starts at index 1, which is c. startIndex must
        // not be negative, since take rejects negative counts.
        playSongs(songs, startIndex - ids.take(startIndex).count { id -> songs.none { it.id == id } })
    }

    internal suspend fun playSongs(songs: List<Song>, startIndex: Int = 0, startPositionMs: Long = 0, autoPlay: Boolean = true) {
        if (songs.isEmpty()) return
        // Clamps out-of-range requests: with 3 songs, index 9 becomes 2 and -1 becomes 0.
        val safeIndex = startIndex.coerceIn(0, songs.lastIndex)
        // If no song in the list resolves, nothing plays and the player queue is left unchanged.
        val first = resolveFirstPlayable(songs, safeIndex) ?: return
        // The queue first holds only the start song, so playback begins without waiting for the
        // rest to resolve.
        playerManager.setQueue(listOf(first.song), 0, startPositionMs)
        if (autoPlay) playerManager.play()
        // Saves the start song before the slower resolving of the other songs.
        persistPlaybackState(currentSongId = first.song.id)

        // Songs that fail to resolve are dropped, including any that resolveFirstPlayable skipped
        // and that fail again here. Inserting at index 0 places them before the playing item
        // without changing which item is current.
        val head = songs.take(first.originalIndex).mapNotNull {
            runCatching { repository.resolveSong(it) }.getOrNull()
        }
        if (head.isNotEmpty()) {
            playerManager.player.addMediaItems(0, head.toMediaItems())
        }
        val tail = songs.drop(first.originalIndex + 1).mapNotNull {
            runCatching { repository.resolveSong(it) }.getOrNull()
        }
        if (tail.isNotEmpty()) {
            playerManager.appendToQueue(tail)
        }
        // Kept in the same order as the player's queue.
        currentQueue = head + first.song + tail
        persistPlaybackState()
    }

    private data class ResolvedStart(val song: Song, val originalIndex: Int)

    /**
     * Searches from fromIndex to the end, then wraps to the start. Example: 5 songs and fromIndex
     * 3 try 3, 4, 0, 1, 2. originalIndex is the song's position in the input list.
     */
    private suspend fun resolveFirstPlayable(songs: List<Song>, fromIndex: Int): ResolvedStart? {
        for (i in fromIndex until songs.size) {
            runCatching { repository.resolveSong(songs[i]) }.getOrNull()?.let { return ResolvedStart(it, i) }
        }
        for (i in 0 until fromIndex) {
            runCatching { repository.resolveSong(songs[i]) }.getOrNull()?.let { return ResolvedStart(it, i) }
        }
        return null
    }

    /**
     * Does nothing if the user stopped playback or something is already playing.
     */
    internal suspend fun resumeForCar() {
        if (playerManager.userStopped) return
        if (playerManager.player.isPlaying) return
        resumeSavedPlayback(playImmediately = true)
    }

    private suspend fun resumeSavedPlayback(playImmediately: Boolean) {
        // Candidates, in order: favorites available offline (local path or OfflineAudioStore
        // ready), playlist songs available offline, cached songs, all favorites, then all playlist
        // songs. The playlist is the saved one, or the default playlist when nothing is saved.
        val saved = db.playbackStateDao().get()
        val playlistId = saved?.playlistId ?: prefs.defaultPlaylistId
        val favorites = repository.getFavoriteSongs().filter { it.localPath != null || OfflineAudioStore.isReady(this@MusicPlaybackService, it) }
        val candidates = favorites.ifEmpty {
            db.playlistSongDao().getSongsForPlaylist(playlistId).map { it.toSong() }
                .filter { it.localPath != null || OfflineAudioStore.isReady(this@MusicPlaybackService, it) }
        }.ifEmpty { repository.getCachedSongs() }
            .ifEmpty { repository.getFavoriteSongs() }
            .ifEmpty { db.playlistSongDao().getSongsForPlaylist(playlistId).map { it.toSong() } }
        // In cache-only mode only offline-ready songs are kept, falling back to the repository's
        // cached songs.
        val playlistSongs = if (prefs.cacheOnly) {
            candidates.filter { it.localPath != null || OfflineAudioStore.isReady(this@MusicPlaybackService, it) }
                .ifEmpty { repository.getCachedSongs() }
        } else {
            candidates
        }
        if (playlistSongs.isEmpty()) return
        // The saved index is clamped into this list's range: a saved 7 with 3 songs gives 2.
        val index = saved?.songIndex?.coerceIn(0, playlistSongs.lastIndex) ?: 0
        val position = saved?.positionMs ?: 0L
        playSongs(playlistSongs, index, position, autoPlay = playImmediately)
    }

    /**
     * The default argument is read from the player at each call. playlistId is always the default
     * playlist preference, whatever list is playing.
     */
    private suspend fun persistPlaybackState(currentSongId: String? = playerManager.currentMediaId()) {
        db.playbackStateDao().save(
            PlaybackStateEntity(
                playlistId = prefs.defaultPlaylistId,
                songIndex = playerManager.currentIndex(),
                positionMs = playerManager.currentPositionMs(),
                songId = currentSongId
            )
        )
    }

    private val libraryCallback = object : MediaLibrarySession.Callback {
        override fun onConnect(session: MediaSession, controller: MediaSession.ControllerInfo): MediaSession.ConnectionResult {
            // Only controllers matched by isAndroidAutoController, with the auto-play preference
            // on, trigger connectForCar; every controller is accepted either way.
            if (isAndroidAutoController(controller) && prefs.autoPlayOnConnect) {
                serviceScope.launch { connectForCar() }
            }
            return MediaSession.ConnectionResult.AcceptedResultBuilder(session)
                .setAvailableSessionCommands(
                    MediaSession.ConnectionResult.DEFAULT_SESSION_AND_LIBRARY_COMMANDS
                )
                .setAvailablePlayerCommands(
                    MediaSession.ConnectionResult.DEFAULT_PLAYER_COMMANDS.buildUpon()
                        .add(Player.COMMAND_STOP)
                        .build()
                )
                .build()
        }

        override fun onGetLibraryRoot(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            params: LibraryParams?
        ): ListenableFuture<LibraryResult<MediaItem>> {
            // The SEARCH_SUPPORTED extra on the root tells Android Auto to offer search, which
            // reaches onSearch.
            val rootParams = LibraryParams.Builder()
                .setExtras(Bundle().apply { putBoolean("android.media.browse.SEARCH_SUPPORTED", true) })
                .build()
            val root = browsableItem(ROOT_ID, getString(R.string.library_root), null)
            return Futures.immediateFuture(LibraryResult.ofItem(root, rootParams))
        }

        override fun onGetChildren(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            parentId: String,
            page: Int,
            pageSize: Int,
            params: LibraryParams?
        ): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> {
            val future = SettableFuture.create<LibraryResult<ImmutableList<MediaItem>>>()
            // The whole list is returned in one result whatever page and pageSize ask for.
            serviceScope.launch { future.set(LibraryResult.ofItemList(loadChildren(parentId), params)) }
            return future
        }

        override fun onGetItem(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            mediaId: String
        ): ListenableFuture<LibraryResult<MediaItem>> {
            val future = SettableFuture.create<LibraryResult<MediaItem>>()
            serviceScope.launch {
                val fromQueue = currentQueue.find { it.id == mediaId }?.toMediaItem()
                // Loading the recent folder also replaces currentQueue with its songs when it is
                // not empty. An id found in neither place yields ERROR_BAD_VALUE.
                val item = fromQueue ?: loadChildren(RECENT_ID).find { it.mediaId == mediaId }
                future.set(if (item != null) LibraryResult.ofItem(item, null) else LibraryResult.ofError(SessionError.ERROR_BAD_VALUE))
            }
            return future
        }

        override fun onSearch(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            query: String,
            params: LibraryParams?
        ): ListenableFuture<LibraryResult<Void>> {
            val future = SettableFuture.create<LibraryResult<Void>>()
            // runVoiceSearch receives the future and is responsible for completing it.
            serviceScope.launch { runVoiceSearch(query, session, browser, params, future) }
            return future
        }

        override fun onGetSearchResult(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            query: String,
            page: Int,
            pageSize: Int,
            params: LibraryParams?
        ): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> {
            // Returns the last stored voice search results whatever query and page are passed.
            val items = lastVoiceSearch.map { it.toPlayableItem() }
            return Futures.immediateFuture(LibraryResult.ofItemList(ImmutableList.copyOf(items), params))
        }

        override fun onAddMediaItems(
            mediaSession: MediaSession,
            controller: MediaSession.ControllerInfo,
            mediaItems: MutableList<MediaItem>
        ): ListenableFuture<MutableList<MediaItem>> {
            val future = SettableFuture.create<MutableList<MediaItem>>()
            // The future is handed to the helper, which must complete it or the controller's
            // request never finishes.
            serviceScope.launch { resolveAddedMediaItems(future, mediaItems) }
            return future
        }

        override fun onSetMediaItems(
            mediaSession: MediaSession,
            controller: MediaSession.ControllerInfo,
            mediaItems: MutableList<MediaItem>,
            startIndex: Int,
            startPositionMs: Long
        ): ListenableFuture<MediaSession.MediaItemsWithStartPosition> {
            val future = SettableFuture.create<MediaSession.MediaItemsWithStartPosition>()
            serviceScope.launch { resolveMediaItemsWithStart(mediaItems, future, startIndex, startPositionMs) }
            return future
        }

    }

    /**
     * The database and repository work runs on the IO dispatcher, so the caller's thread is not
     * blocked while it waits. Any failure yields an empty list.
     */
    private suspend fun loadChildren(parentId: String): ImmutableList<MediaItem> {
        val items = runCatching {
            withContext(Dispatchers.IO) {
                // The root always lists the same five fixed folders; any other id is passed to
                // loadChildrenForParent and its songs become playable items.
                if (parentId == ROOT_ID) {
                    listOf(
                        browsableItem(PLAYLIST_ID, "Playlist", null),
                        browsableItem(FAVORITES_ID, "Favorites", null),
                        browsableItem(CACHED_ID, "Offline", null),
                        browsableItem(RECENT_ID, "Recent", null),
                        browsableItem(DEMO_ID, "Demo", null)
                    )
                } else {
                    loadChildrenForParent(parentId).map { it.toPlayableItem() }
                }
            }
        }.getOrDefault(emptyList())
        // When a song folder is shown, its songs become currentQueue so later lookups by id find
        // them without the database. The folder is loaded a second time for this, and if that load
        // fails the queue becomes empty.
        if (parentId != ROOT_ID && items.isNotEmpty()) {
            currentQueue = runCatching { withContext(Dispatchers.IO) { loadChildrenForParent(parentId) } }.getOrDefault(emptyList())
        }
        return ImmutableList.copyOf(items)
    }

    internal fun Song.toPlayableItem(): MediaItem = toMediaItem()

    /**
     * The subtitle is set as the artist only when given. Items are marked browsable and not
     * playable, which is how resolveMediaItems skips them.
     */
    internal fun browsableItem(id: String, title: String, subtitle: String?): MediaItem =
        MediaItem.Builder()
            .setMediaId(id)
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(title)
                    .apply { subtitle?.let { setArtist(it) } }
                    .setIsBrowsable(true)
                    .setIsPlayable(false)
                    .build()
            )
            .build()

    private fun isAndroidAutoController(controller: MediaSession.ControllerInfo): Boolean {
        // Matches by substring, so any package name containing one of these fragments counts as a
        // car controller.
        val pkg = controller.packageName
        return pkg.contains("gearhead") ||
            pkg.contains("android.auto") ||
            pkg.contains("google.android.projection") ||
            pkg.contains("gms.car") ||
            pkg.contains("androidx.car.app")
    }

    companion object {
        const val ROOT_ID = "root"
        const val PLAYLIST_ID = "playlist_default"
        const val FAVORITES_ID = "favorites"
        const val CACHED_ID = "cached"
        const val RECENT_ID = "recent"
        const val DEMO_ID = "demo"
        const val ACTION_PLAY_DEMO = "com.melterio.auto.action.PLAY_DEMO"
        const val ACTION_PLAY_SONGS = "com.melterio.auto.action.PLAY_SONGS"
        const val ACTION_RESUME_ON_CONNECT = "com.melterio.auto.action.RESUME_ON_CONNECT"
        const val EXTRA_SONG_IDS = "song_ids"
        const val EXTRA_START_INDEX = "start_index"

        /**
         * Builds the intent that onStartCommand handles under ACTION_PLAY_SONGS.
         */
        fun playSongsIntent(context: Context, songIds: List<String>, startIndex: Int = 0): Intent =
            Intent(context, MusicPlaybackService::class.java).apply {
                action = ACTION_PLAY_SONGS
                // Copied into an ArrayList because putStringArrayListExtra takes that type.
                putStringArrayListExtra(EXTRA_SONG_IDS, ArrayList(songIds))
                putExtra(EXTRA_START_INDEX, startIndex)
            }
    }
}

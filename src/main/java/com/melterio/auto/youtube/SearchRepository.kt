/*
 * Exposes song and playlist operations that combine an extractor for remote search, URL loading
 * and stream resolution with the app's database and preferences. Most writes go through
 * persistSongs, which upserts each song and merges in the stored local path, favorite flag and
 * offline flag, so records already in the database keep those values. savePlaylist builds on it to
 * rewrite a playlist's membership in list order, and loadFromUrl, getDemoTracks and
 * saveAsDefaultQueue all use it. resolveSong picks a playable source in a fixed order: a stored
 * local file, the offline store file, an existing stream URL, then a fresh resolution. Folders are
 * playlists flagged isFolder, and folder operations ignore ids that are not folders.
 */
package com.melterio.auto.youtube

import com.melterio.auto.MelteRioApp
import com.melterio.auto.data.db.PlaylistEntity
import com.melterio.auto.data.db.PlaylistSongCrossRef
import com.melterio.auto.data.db.toEntity
import com.melterio.auto.data.db.toSong
import com.melterio.auto.data.model.Song
import com.melterio.auto.worker.OfflineAudioStore
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Song/playlist repository backed by YouTube and the local database.
 */
class SearchRepository(
    private val extractor: YouTubeExtractor = YouTubeExtractor(),
) {

    /**
     * Database and preferences are read from the application singleton at construction, so the app
     * instance must exist before this class is created.
     */
    private val db = MelteRioApp.instance.database
    private val prefs = MelteRioApp.instance.preferences

    /** Search YouTube; falls back to local matches when the search fails. */
    suspend fun searchYouTube(query: String): List<Song> {
        // The search runs on the normalized query. If the extractor or persisting throws, local
        // matches are returned instead, and the original error is rethrown only when there are
        // none.
        val normalized = SearchQueryNormalizer.normalize(query)
        return runCatching {
            persistSongs(extractor.search(normalized))
        }.getOrElse { error ->
            searchLocal(normalized).ifEmpty { throw error }
        }
    }

    /** Search within locally known tracks (favorites and recent). */
    suspend fun searchLocal(query: String): List<Song> {
        val normalized = SearchQueryNormalizer.normalize(query)
        // A query that normalizes to empty yields no results rather than matching every song.
        if (normalized.isEmpty()) return emptyList()
        // Favorites and up to 80 recent songs are merged. A song in both lists appears twice until
        // distinctBy keeps its first copy. Matching is a case-insensitive substring test on title
        // or artist.
        val cached = db.songDao().getFavorites() + db.songDao().getRecent(80)
        return cached
            .map { it.toSong() }
            .distinctBy { it.id }
            .filter { song ->
                song.title.contains(normalized, ignoreCase = true) ||
                    song.artist.contains(normalized, ignoreCase = true)
            }
    }

    /** Load a YouTube watch or playlist URL and persist playlist membership. */
    suspend fun loadFromUrl(url: String): PlaylistLoadResult = withContext(Dispatchers.IO) {
        val result = when {
            // A non-playlist URL is treated as a single video. It is wrapped as a one-song
            // playlist whose id is the song id and whose title is the artist, or the song title
            // when the artist is blank.
            YouTubeExtractor.isPlaylistUrl(url) -> extractor.extractPlaylist(url)
            else -> {
                val single = extractor.resolveSingle(url)
                PlaylistLoadResult(
                    playlistId = single.id,
                    title = single.artist.ifBlank { single.title },
                    songs = listOf(single),
                )
            }
        }
        // Saving replaces the playlist's membership and returns the result with songs carrying
        // their merged database state.
        savePlaylist(result)
    }

    /** Resolve a playable source: a local file, a known stream URL, or a freshly resolved stream. */
    suspend fun resolveSong(song: Song): Song = withContext(Dispatchers.IO) {
        // Whenever a database record exists, it wins over the passed song for the local path and
        // for the returned fields.
        val fromDb = db.songDao().getById(song.id)?.toSong()
        val localCandidate = fromDb?.localPath ?: song.localPath
        if (localCandidate != null) {
            val file = File(localCandidate)
            // Only files larger than 50,000 bytes count as playable. A smaller or missing file
            // falls through to the next source.
            if (file.exists() && file.length() > 50_000L) {
                return@withContext (fromDb ?: song).copy(
                    localPath = localCandidate,
                    isCached = true,
                )
            }
        }

        // When the offline store already holds a large enough file, its path and the current time
        // are written back so later lookups see it as cached.
        val offlineFile = OfflineAudioStore.fileFor(MelteRioApp.instance, song.id)
        if (offlineFile.exists() && offlineFile.length() > 50_000L) {
            db.songDao().updateCache(song.id, offlineFile.absolutePath, System.currentTimeMillis())
            return@withContext (fromDb ?: song).copy(
                localPath = offlineFile.absolutePath,
                isCached = true,
            )
        }

        // An existing stream URL is reused without re-resolving, first the caller's and then the
        // stored one, unless cache-only mode is on.
        if (song.streamUrl != null && !prefs.cacheOnly) return@withContext song
        if (fromDb?.streamUrl != null && !prefs.cacheOnly) {
            return@withContext fromDb
        }
        // In cache-only mode with no usable file, this throws IllegalStateException with the given
        // message instead of reaching the network.
        check(!prefs.cacheOnly) { "Bài chưa được cache và đang bật chế độ chỉ phát cache" }

        // Songs without a videoId are resolved by their id.
        val videoId = song.videoId ?: song.id
        val resolved = extractor.resolveStreamUrl(videoId)
        val localPath = fromDb?.localPath ?: song.localPath
        // A blank resolved title or artist keeps the old value. The favorite and offline flags are
        // true if either the stored record or the passed song has them set.
        val updated = song.copy(
            title = resolved.title.ifBlank { song.title },
            artist = resolved.artist.ifBlank { song.artist },
            thumbnailUrl = resolved.thumbnailUrl ?: song.thumbnailUrl,
            streamUrl = resolved.streamUrl,
            localPath = localPath,
            durationMs = resolved.durationMs,
            isCached = localPath != null,
            isFavorite = fromDb?.isFavorite == true || song.isFavorite,
            wantOffline = fromDb?.wantOffline == true || song.wantOffline,
        )
        // The record is read again so toEntity merges with the current stored row.
        db.songDao().upsert(
            updated.toEntity(db.songDao().getById(updated.id)),
        )
        updated
    }

    /** Songs of the default playlist, creating the playlist if it is missing. */
    suspend fun getDefaultPlaylistSongs(): List<Song> {
        // Songs are read for the id stored in preferences, which may differ from the default row
        // this call creates.
        ensureDefaultPlaylist()
        return db.playlistSongDao().getSongsForPlaylist(prefs.defaultPlaylistId)
            .map { it.toSong() }
    }

    /** Cached songs from the database. */
    suspend fun getCachedSongs(): List<Song> =
        db.songDao().getCached().map { it.toSong() }

    suspend fun getRecentSongs(): List<Song> =
        db.songDao().getRecent().map { it.toSong() }

    suspend fun getFavoriteSongs(): List<Song> =
        db.songDao().getFavorites().map { it.toSong() }

    suspend fun getWantOfflineSongs(): List<Song> =
        db.songDao().getWantOffline().map { it.toSong() }

    // --- Folders (playlists with isFolder = true) ---

    suspend fun listFolders(): List<PlaylistEntity> = db.playlistDao().getFolders()

    suspend fun createFolder(title: String): PlaylistEntity {
        // Blank or whitespace-only titles get a fixed default name. The folder_ prefix plus a
        // random UUID gives a fresh id that cannot equal "default" or "demo".
        val name = title.trim().ifBlank { "Thư mục mới" }
        val folder = PlaylistEntity(
            id = "folder_${UUID.randomUUID()}",
            title = name,
            isDefault = false,
            isFolder = true,
        )
        db.playlistDao().upsert(folder)
        return folder
    }

    suspend fun renameFolder(folderId: String, title: String): PlaylistEntity? {
        val existing = db.playlistDao().getById(folderId) ?: return null
        if (!existing.isFolder) return null
        // A blank new title leaves the old one in place.
        val updated = existing.copy(title = title.trim().ifBlank { existing.title })
        db.playlistDao().upsert(updated)
        return updated
    }

    suspend fun deleteFolder(folderId: String) {
        val existing = db.playlistDao().getById(folderId) ?: return
        if (!existing.isFolder) return
        // Membership rows are cleared before the folder row is deleted. The songs themselves stay
        // in the database.
        db.playlistSongDao().clearPlaylist(folderId)
        db.playlistDao().deleteById(folderId)
    }

    suspend fun getFolderSongs(folderId: String): List<Song> =
        db.playlistSongDao().getSongsForPlaylist(folderId).map { it.toSong() }

    suspend fun isSongInFolder(folderId: String, songId: String): Boolean =
        db.playlistSongDao().countMembership(folderId, songId) > 0

    /** Which folder ids contain this song. */
    suspend fun folderIdsForSong(songId: String): Set<String> {
        // One membership count query runs per folder, so cost grows with the number of folders.
        val folders = db.playlistDao().getFolders().map { it.id }
        return folders.filter { folderId ->
            db.playlistSongDao().countMembership(folderId, songId) > 0
        }.toSet()
    }

    suspend fun setInFolder(song: Song, folderId: String, inFolder: Boolean): Song {
        val folder = db.playlistDao().getById(folderId) ?: return song
        if (!folder.isFolder) return song
        // The song is upserted first, so membership refers to a stored row and the returned song
        // carries merged flags.
        val persisted = persistSongs(listOf(song)).first()
        if (!inFolder) {
            db.playlistSongDao().removeSong(folderId, persisted.id)
            return persisted
        }
        // Adding is idempotent. An existing membership is left at its position; otherwise the song
        // is appended at nextPosition.
        if (db.playlistSongDao().countMembership(folderId, persisted.id) == 0) {
            val position = db.playlistSongDao().nextPosition(folderId)
            db.playlistSongDao().upsert(
                PlaylistSongCrossRef(folderId, persisted.id, position),
            )
        }
        return persisted
    }

    suspend fun setFavoriteFlag(song: Song, favorite: Boolean): Song {
        persistSongs(listOf(song))
        // The favorite time is the current time when favoriting and null when unfavoriting.
        db.songDao().setFavorite(song.id, favorite, if (favorite) System.currentTimeMillis() else null)
        return song.copy(isFavorite = favorite)
    }

    suspend fun toggleFavorite(song: Song): Song {
        persistSongs(listOf(song))
        // The next state is the negation of the flag stored after persisting, read back from the
        // database.
        val current = db.songDao().getById(song.id)?.isFavorite ?: false
        val nextFav = !current
        db.songDao().setFavorite(song.id, nextFav, if (nextFav) System.currentTimeMillis() else null)
        return song.copy(isFavorite = nextFav)
    }

    suspend fun toggleWantOffline(song: Song): Song {
        persistSongs(listOf(song))
        val existing = db.songDao().getById(song.id)
        // A missing record counts as not wanted, so the first toggle turns offline on.
        val nextWant = !(existing?.wantOffline ?: false)
        db.songDao().setWantOffline(song.id, nextWant)
        if (!nextWant) {
            // Turning offline off deletes both the recorded local file and the offline store file,
            // swallowing failures, then clears the cache path and time.
            existing?.localPath?.let { path ->
                runCatching { File(path).delete() }
            }
            runCatching {
                OfflineAudioStore.fileFor(MelteRioApp.instance, song.id).delete()
            }
            db.songDao().updateCache(song.id, null, null)
            return song.copy(wantOffline = false, localPath = null, isCached = false)
        }
        return song.copy(wantOffline = true)
    }

    /** Sample tracks for quick testing. */
    suspend fun getDemoTracks(): List<Song> {
        val tracks = listOf(
            Song(
                id = "demo_1",
                title = "Demo Track 1 — SoundHelix",
                artist = "SoundHelix",
                thumbnailUrl = null,
                streamUrl = "https://www.soundhelix.com/examples/mp3/SoundHelix-Song-1.mp3",
            ),
            Song(
                id = "demo_2",
                title = "Demo Track 2 — SoundHelix",
                artist = "SoundHelix",
                thumbnailUrl = null,
                streamUrl = "https://www.soundhelix.com/examples/mp3/SoundHelix-Song-2.mp3",
            ),
            Song(
                id = "demo_3",
                title = "Demo Track 3 — SoundHelix",
                artist = "SoundHelix",
                thumbnailUrl = null,
                streamUrl = "https://www.soundhelix.com/examples/mp3/SoundHelix-Song-3.mp3",
            ),
        )
        persistSongs(tracks)
        // The demo tracks are saved as a playlist with id "demo", replacing its previous
        // membership.
        savePlaylist(PlaylistLoadResult("demo", "Demo", tracks))
        return tracks
    }

    /** Replace the default playlist with the given queue. */
    suspend fun saveAsDefaultQueue(songs: List<Song>) {
        // An empty queue leaves the current default playlist and preference untouched.
        if (songs.isEmpty()) return
        savePlaylist(
            PlaylistLoadResult(
                playlistId = "default",
                title = "Đang phát",
                songs = songs,
            ),
        )
        // The preference is pointed at "default" after saving, so getDefaultPlaylistSongs reads
        // this queue.
        prefs.defaultPlaylistId = "default"
    }

    /**
     * Upserting the playlist row keeps an existing isFolder flag and marks the row default only
     * when the id is "default".
     */
    private suspend fun savePlaylist(result: PlaylistLoadResult): PlaylistLoadResult {
        db.playlistDao().upsert(
            PlaylistEntity(
                result.playlistId,
                result.title,
                isDefault = result.playlistId == "default",
                isFolder = db.playlistDao().getById(result.playlistId)?.isFolder == true,
            ),
        )
        val persisted = persistSongs(result.songs)
        // Clearing before inserting makes the stored order match the list order exactly, giving
        // positions 0, 1 and 2 for a three-song list.
        db.playlistSongDao().clearPlaylist(result.playlistId)
        val refs = persisted.mapIndexed { index, song ->
            PlaylistSongCrossRef(result.playlistId, song.id, index)
        }
        db.playlistSongDao().upsertAll(refs)
        return result.copy(songs = persisted)
    }

    /**
     * Each song costs one read and one upsert. The returned copy takes the stored local path when
     * there is one and ORs the stored and given flags, so a stored favorite stays favorite even if
     * the passed song says false.
     */
    private suspend fun persistSongs(songs: List<Song>): List<Song> =
        songs.map { song ->
            val fromDb = db.songDao().getById(song.id)
            db.songDao().upsert(song.toEntity(fromDb))
            song.copy(
                localPath = fromDb?.localPath ?: song.localPath,
                isCached = fromDb?.localPath != null || song.localPath != null,
                isFavorite = fromDb?.isFavorite == true || song.isFavorite,
                wantOffline = fromDb?.wantOffline == true || song.wantOffline,
            )
        }

    private suspend fun ensureDefaultPlaylist() {
        // The row is created only when no default playlist exists, so an existing default is left
        // alone.
        if (db.playlistDao().getDefault() == null) {
            db.playlistDao().upsert(
                PlaylistEntity("default", "Playlist mặc định", isDefault = true),
            )
        }
    }
}

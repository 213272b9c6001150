/*
 * Turns YouTube search queries, video links and playlist links into Song lists, and resolves a
 * video id to a playable audio stream, all through the NewPipe extractor. search, resolveStreamUrl
 * and extractPlaylist each call MelteRioApp.ensureNewPipe() and run their requests on the IO
 * dispatcher. loadFromUrl routes a URL by its text: playlist links go to extractPlaylist,
 * single-video links become a placeholder Song, and anything else is searched. Search results and
 * playlist items share toSong for conversion, while resolveSingle pairs id extraction with
 * resolveStreamUrl to fill in stream and metadata.
 */
package com.melterio.auto.youtube

import com.melterio.auto.MelteRioApp
import com.melterio.auto.data.model.Song
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.schabi.newpipe.extractor.Page
import org.schabi.newpipe.extractor.ServiceList
import org.schabi.newpipe.extractor.linkhandler.SearchQueryHandler
import org.schabi.newpipe.extractor.playlist.PlaylistInfo
import org.schabi.newpipe.extractor.search.SearchInfo
import org.schabi.newpipe.extractor.services.youtube.linkHandler.YoutubeStreamLinkHandlerFactory
import org.schabi.newpipe.extractor.stream.StreamInfo
import org.schabi.newpipe.extractor.stream.StreamInfoItem
import org.schabi.newpipe.extractor.stream.StreamType

class YouTubeExtractor {

    /**
     * Shared by URL building, id extraction and toSong; toSong wraps its getId call in
     * runCatching, while extractVideoId lets any failure propagate.
     */
    private val streamLinkFactory = YoutubeStreamLinkHandlerFactory.getInstance()

    suspend fun search(query: String, maxResults: Int = 25): List<Song> = withContext(Dispatchers.IO) {
        MelteRioApp.ensureNewPipe()
        val cleanQuery = SearchQueryNormalizer.normalize(query)
        val service = ServiceList.YouTube
        // Query handler variants, tried in order until one yields results
        val attempts = listOf<() -> SearchQueryHandler>(
            { service.searchQHFactory.fromQuery(cleanQuery) },
            {
                service.searchQHFactory.fromQuery(
                    cleanQuery,
                    emptyList(),
                    ""
                )
            },
            {
                service.searchQHFactory.fromQuery(
                    cleanQuery,
                    listOf("videos"),
                    ""
                )
            },
            {
                service.searchQHFactory.fromQuery(
                    cleanQuery,
                    listOf("music_songs"),
                    ""
                )
            }
        )
        // Holds the exception from the latest attempt that threw, so if an early attempt throws
        // and later ones only return no songs, that earlier exception is rethrown instead of the
        // not-found message.
        var lastError: Exception? = null
        for (attempt in attempts) {
            try {
                val searchInfo = SearchInfo.getInfo(service, attempt())
                // Only StreamInfoItem entries are kept, and live streams are dropped before take,
                // so maxResults counts only non-live videos: 30 items with 3 live and maxResults
                // 25 gives 25 songs.
                val songs = searchInfo.relatedItems
                    .filterIsInstance<StreamInfoItem>()
                    .filter { it.streamType != StreamType.LIVE_STREAM }
                    .take(maxResults)
                    .map { it.toSong() }
                // An empty list does not return; the loop moves on to the next handler variant.
                if (songs.isNotEmpty()) return@withContext songs
            } catch (e: Exception) {
                lastError = e
            }
        }
        throw lastError ?: IllegalStateException("Không tìm thấy kết quả cho \"$cleanQuery\"")
    }

    suspend fun resolveStreamUrl(videoId: String): StreamResolution = withContext(Dispatchers.IO) {
        MelteRioApp.ensureNewPipe()
        val url = streamLinkFactory.getUrl(videoId)
        val streamInfo = StreamInfo.getInfo(ServiceList.YouTube, url)
        // Picks the highest bitrate; with streams at 48, 128 and 160 the 160 one wins.
        val audioStream = streamInfo.audioStreams.maxByOrNull { it.bitrate }
            ?: throw IllegalStateException("Không tìm thấy audio stream")
        val streamUrl = audioStream.content.orEmpty()
        if (streamUrl.isEmpty()) throw IllegalStateException("Không tìm thấy URL audio stream")
        // duration is in seconds and becomes milliseconds, so 215 gives 215000; the thumbnail is
        // the tallest one.
        StreamResolution(
            streamUrl = streamUrl,
            durationMs = streamInfo.duration * 1000L,
            title = streamInfo.name.orEmpty(),
            artist = streamInfo.uploaderName.orEmpty(),
            thumbnailUrl = streamInfo.thumbnails.maxByOrNull { it.height }?.url
        )
    }

    suspend fun extractPlaylist(url: String): PlaylistLoadResult = withContext(Dispatchers.IO) {
        MelteRioApp.ensureNewPipe()
        val playlistInfo = PlaylistInfo.getInfo(ServiceList.YouTube, url)
        // The first answer holds one page; the later pages are fetched until none is left.
        val items = playlistInfo.relatedItems.toMutableList()
        var page = playlistInfo.nextPage
        // Every page is gathered into items before conversion, costing one extra request per
        // remaining page.
        while (Page.isValid(page)) {
            val more = PlaylistInfo.getMoreItems(ServiceList.YouTube, url, page)
            items += more.items
            page = more.nextPage
        }
        val songs = items
            .filterIsInstance<StreamInfoItem>()
            .map { it.toSong() }
        PlaylistLoadResult(
            playlistId = playlistInfo.id ?: url,
            title = playlistInfo.name ?: "Playlist",
            songs = songs
        )
    }

    suspend fun loadFromUrl(url: String): List<Song> = withContext(Dispatchers.IO) {
        // Order matters: a watch link that also contains "list=" loads the whole playlist, not the
        // single video.
        when {
            isPlaylistUrl(url) -> extractPlaylist(url).songs
            url.contains("watch?v=") ||
                url.contains("youtu.be/") ||
                url.contains("/shorts/") -> {
                // No network request here; the Song carries only the id and the title "YouTube",
                // with no stream URL, so it must be resolved later.
                val id = extractVideoId(url)
                listOf(
                    Song(
                        id = id,
                        title = "YouTube",
                        artist = "",
                        thumbnailUrl = null,
                        videoId = id
                    )
                )
            }
            else -> search(url)
        }
    }

    /** The song of a single-video link, looked up through NewPipe; a video not found throws. */
    suspend fun resolveSingle(url: String): Song {
        val id = extractVideoId(url)
        val resolved = resolveStreamUrl(id)
        return Song(
            id = id,
            title = resolved.title,
            artist = resolved.artist,
            thumbnailUrl = resolved.thumbnailUrl,
            streamUrl = resolved.streamUrl,
            videoId = id,
            durationMs = resolved.durationMs
        )
    }

    private fun StreamInfoItem.toSong(): Song {
        // A null URL or a failed getId falls back to the item name, then to an empty string, so
        // the id may not be a real video id.
        val videoId = url?.let { link ->
            runCatching { streamLinkFactory.getId(link) }.getOrNull()
        } ?: name ?: ""
        // Only VIDEO_STREAM items get a duration; any other stream type gets 0.
        return Song(
            id = videoId,
            title = name ?: "Không tên",
            artist = uploaderName.orEmpty(),
            thumbnailUrl = thumbnails.maxByOrNull { it.height }?.url,
            videoId = videoId,
            durationMs = if (streamType == StreamType.VIDEO_STREAM) duration * 1000L else 0L
        )
    }

    private fun extractVideoId(url: String): String {
        return streamLinkFactory.getId(url)
    }

    companion object {
        /**
         * A plain substring test, so any URL containing "list=" counts as a playlist.
         */
        fun isPlaylistUrl(url: String): Boolean = url.contains("list=")
    }
}

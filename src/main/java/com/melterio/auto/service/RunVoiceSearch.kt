/*
 * Normalizes the voice query, searches YouTube and falls back to local search, stores and
 * auto-plays any results, then notifies the browser and completes the future.
 */
package com.melterio.auto.service

import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession
import com.google.common.util.concurrent.SettableFuture
import com.melterio.auto.youtube.SearchQueryNormalizer

internal suspend fun MusicPlaybackService.runVoiceSearch(
    query: String,
    session: MediaLibraryService.MediaLibrarySession,
    browser: MediaSession.ControllerInfo,
    params: MediaLibraryService.LibraryParams?,
    future: SettableFuture<LibraryResult<Void>>,
) {
    try {
        val cleanedQuery = SearchQueryNormalizer.normalize(query)

        // YouTube first, local search if it fails
        val apiResult = runCatching { repository.searchYouTube(cleanedQuery) }
        // Only an exception from searchYouTube triggers the local search. An empty YouTube result
        // is kept as it is.
        val songs = apiResult.getOrElse { repository.searchLocal(cleanedQuery) }

        // This is stored even when empty, so a search with no hits replaces earlier results.
        lastVoiceSearch = songs
        if (songs.isNotEmpty()) {

            // Auto-save as the default queue
            repository.saveAsDefaultQueue(songs)

            // Auto-play voice search results
            playSongs(songs, startIndex = 0, autoPlay = true)
        }
        // The browser is notified with the result count, including 0.
        session.notifySearchResultChanged(browser, cleanedQuery, songs.size, params)
        future.set(LibraryResult.ofVoid())
    } catch (_: Exception) {
        // Any exception, including from the local fallback, saving or playback, becomes an
        // unknown-error result.
        future.set(LibraryResult.ofError(LibraryResult.RESULT_ERROR_UNKNOWN))
    }
}

/*
 * Converts between the stored song row and the Song model. Besides the merge rules in the doc
 * below, a null thumbnail, stream URL or videoId in the new Song falls back to the stored value,
 * and a duration of 0 or less keeps the stored one: a Song with durationMs 0 saved over a row with
 * 180000 keeps 180000.
 */
package com.melterio.auto.data.db

import com.melterio.auto.data.model.Song

/**
 * isCached is not a column: it is derived, true exactly when the row has a localPath.
 */
fun SongEntity.toSong(): Song = Song(
    id = id,
    title = title,
    artist = artist,
    thumbnailUrl = thumbnailUrl,
    streamUrl = streamUrl,
    localPath = localPath,
    videoId = videoId,
    durationMs = durationMs,
    isCached = localPath != null,
    isFavorite = isFavorite,
    wantOffline = wantOffline,
)

/**
 * Merges with the stored row: a stored path and a true favourite or offline flag survive, cachedAt
 * and favoritedAt are kept, and lastPlayedAt is stamped with the time of this save.
 */
fun Song.toEntity(existing: SongEntity?): SongEntity = SongEntity(
    id = id,
    title = title,
    artist = artist,
    thumbnailUrl = thumbnailUrl ?: existing?.thumbnailUrl,
    streamUrl = streamUrl ?: existing?.streamUrl,
    localPath = existing?.localPath ?: localPath,
    videoId = videoId ?: existing?.videoId,
    durationMs = if (durationMs > 0) durationMs else existing?.durationMs ?: 0L,
    cachedAt = existing?.cachedAt,
    lastPlayedAt = System.currentTimeMillis(),
    isFavorite = existing?.isFavorite == true || isFavorite,
    favoritedAt = existing?.favoritedAt,
    wantOffline = existing?.wantOffline == true || wantOffline,
)

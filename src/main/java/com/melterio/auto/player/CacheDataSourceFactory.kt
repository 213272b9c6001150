package com.melterio.auto.player

import android.content.Context
import androidx.media3.common.util.UnstableApi
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.datasource.okhttp.OkHttpDataSource
import okhttp3.OkHttpClient
import java.io.File

/**
 * Provides a CacheDataSource.Factory backed by ExoPlayer's SimpleCache.
 * Plays from local cache first, streams + caches if not available.
 */
@OptIn(UnstableApi::class)
object CacheDataSourceFactory {

    /**
     * 500 × 1024 × 1024 = 524,288,000 bytes; the L suffix keeps the product a Long. Past this size
     * the least recently used entries are evicted.
     */
    private const val CACHE_SIZE_BYTES = 500L * 1024 * 1024  // 500 MB

    @Volatile
    private var cache: SimpleCache? = null

    fun get(context: Context): CacheDataSource.Factory {
        val appContext = context.applicationContext
        // Only one SimpleCache may use a folder at a time, so the instance is built once under the
        // lock and shared by every factory.
        val simpleCache = cache ?: synchronized(this) {
            cache ?: SimpleCache(
                File(appContext.cacheDir, "media_cache"),
                LeastRecentlyUsedCacheEvictor(CACHE_SIZE_BYTES),
                StandaloneDatabaseProvider(appContext)
            ).also { cache = it }
        }

        val okHttpFactory = OkHttpDataSource.Factory(OkHttpClient.Builder().build())
        val defaultFactory = DefaultDataSource.Factory(appContext, okHttpFactory)

        // With FLAG_IGNORE_CACHE_ON_ERROR, a cache read error makes playback fall back to the
        // upstream source.
        return CacheDataSource.Factory()
            .setCache(simpleCache)
            .setUpstreamDataSourceFactory(defaultFactory)
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
    }

    fun clearCache(context: Context) {
        // Factories built earlier hold the open instance, so it stays open and only its content is
        // removed. With none open yet, the folder is deleted under the lock, before any get() builds
        // on it.
        synchronized(this) {
            cache?.let { shared -> shared.keys.forEach(shared::removeResource) }
                ?: File(context.applicationContext.cacheDir, "media_cache").deleteRecursively()
        }
    }
}

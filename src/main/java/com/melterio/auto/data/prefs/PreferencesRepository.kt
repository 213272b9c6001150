/*
 * Keeps four user settings in a private SharedPreferences file, each exposed as a read/write
 * property. Each getter returns a built-in default when its key is absent. Each setter writes only
 * its own key through the androidx edit helper, which applies the change asynchronously by
 * default.
 */
package com.melterio.auto.data.prefs

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

class PreferencesRepository(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    var autoPlayOnConnect: Boolean
        get() = prefs.getBoolean(KEY_AUTO_PLAY, true)
        set(value) = prefs.edit { putBoolean(KEY_AUTO_PLAY, value) }

    var cacheOnly: Boolean
        get() = prefs.getBoolean(KEY_CACHE_ONLY, false)
        set(value) = prefs.edit { putBoolean(KEY_CACHE_ONLY, value) }

    var prefetchOnWifi: Boolean
        get() = prefs.getBoolean(KEY_PREFETCH_WIFI, true)
        set(value) = prefs.edit { putBoolean(KEY_PREFETCH_WIFI, value) }

    /**
     * The trailing elvis covers a null from getString, so callers always get a non-null id. An
     * unset key reads as DEFAULT_PLAYLIST_ID.
     */
    var defaultPlaylistId: String
        get() = prefs.getString(KEY_DEFAULT_PLAYLIST, DEFAULT_PLAYLIST_ID) ?: DEFAULT_PLAYLIST_ID
        set(value) = prefs.edit { putString(KEY_DEFAULT_PLAYLIST, value) }

    companion object {
        const val DEFAULT_PLAYLIST_ID = "default"
        private const val PREFS_NAME = "melterio_prefs"
        private const val KEY_AUTO_PLAY = "auto_play_on_connect"
        private const val KEY_CACHE_ONLY = "cache_only"
        private const val KEY_PREFETCH_WIFI = "prefetch_wifi"
        private const val KEY_DEFAULT_PLAYLIST = "default_playlist_id"
    }
}

/*
 * Sets up the process-wide Application: onCreate publishes it as instance and asks for the
 * periodic prefetch schedule on every process start. The Room database and preferences are built
 * lazily, the first time they are used. ensureNewPipe sets up NewPipe's extractor on demand with
 * the app's OkHttp-based downloader, and it runs only once per process.
 */
package com.melterio.auto

import android.app.Application
import com.melterio.auto.data.db.AppDatabase
import com.melterio.auto.data.prefs.PreferencesRepository
import com.melterio.auto.worker.CacheWorkScheduler
import com.melterio.auto.youtube.NewPipeDownloader
import org.schabi.newpipe.extractor.NewPipe

open class MelteRioApp : Application() {

    val database: AppDatabase by lazy { AppDatabase.create(this) }
    val preferences: PreferencesRepository by lazy { PreferencesRepository(this) }

    override fun onCreate() {
        super.onCreate()
        // Set before anything else in onCreate, so code that reads MelteRioApp.instance after the
        // Application exists, tests among it, never meets an unset lateinit.
        instance = this
        // Prefetch on Wi-Fi starts on, and nothing else schedules it until its switch is toggled.
        CacheWorkScheduler.schedule(this)
    }

    companion object {
        lateinit var instance: MelteRioApp
            private set

        @Volatile
        private var newPipeReady = false

        /** NewPipe is initialised once, with the app's own downloader. */
        fun ensureNewPipe() {
            // Double-checked locking: the volatile flag lets later calls return without taking the
            // lock, and the second check inside synchronized stops two first callers from both
            // running NewPipe.init.
            if (newPipeReady) return
            synchronized(this) {
                if (!newPipeReady) {
                    NewPipe.init(NewPipeDownloader())
                    newPipeReady = true
                }
            }
        }
    }
}

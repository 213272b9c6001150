/*
 * Resets static singletons left by earlier tests and runs androidx.startup's provider by hand,
 * then runs the app's own start-up, so each test begins as a new process would.
 */
package com.melterio.auto

import android.content.ComponentName
import android.content.pm.PackageManager
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import com.melterio.auto.player.CacheDataSourceFactory

/**
 * The host's part: Android creates the manifest's content providers before Application.onCreate
 * (here androidx.startup's, which sets WorkManager up); Robolectric 4.18.1 does not, so this does.
 * A new process also starts without the last one's start-up state and shared media cache, which
 * Robolectric keeps in statics, and Android names the process after the package where the manifest
 * names none; Robolectric leaves it null, and WorkManager runs work only in the named default process.
 */
class HostApplication : MelteRioApp() {
    override fun onCreate() {
        // Set before the provider below starts WorkManager.
        applicationInfo.processName = packageName
        // An uncaught exception ends the app, as on a phone: here it fails the test.
        Thread.currentThread().setUncaughtExceptionHandler { _, error -> throw error }
        // Clearing these statics by reflection makes the next use build fresh ones, so no test
        // reuses another test's cache, WorkManager or initializer.
        CacheDataSourceFactory::class.java.getDeclaredField("cache").apply { isAccessible = true }.set(null, null)
        WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        WorkManagerImpl.setDelegate(null)
        // GET_META_DATA is required because the provider's metadata lists the initializers it
        // runs.
        val info = packageManager.getProviderInfo(
            ComponentName(this, InitializationProvider::class.java), PackageManager.GET_META_DATA
        )
        InitializationProvider().attachInfo(this, info)
        // The app's own onCreate runs last, after WorkManager has been set up.
        super.onCreate()
    }
}

/*
 * Runs the offline prefetch worker through WorkManager against CatalogueServer, then checks the
 * files the store holds and the paths the database records. markForOffline searches and flips the
 * offline wish on chosen results through SearchRepository. The scheduler or a direct request then
 * enqueues the worker, and awaitFinished polls its WorkInfo until the run succeeds. The network is
 * marked up before every test and the server is closed after.
 */
package com.melterio.auto

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.melterio.auto.data.model.Song
import com.melterio.auto.worker.CachePrefetchWorker
import com.melterio.auto.worker.CacheWorkScheduler
import com.melterio.auto.worker.OfflineAudioStore
import com.melterio.auto.youtube.SearchRepository
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The prefetch worker as WorkManager runs it, downloading from the stand-in's local server. */
@RunWith(RobolectricTestRunner::class)
class OfflineTest {
    /**
     * JUnit builds a new instance for each test, so every test gets its own server, closed in
     * stop().
     */
    private val server = CatalogueServer()
    private val app get() = MelteRioApp.instance
    /**
     * Looked up on each use, because the application and its WorkManager are rebuilt for every
     * test.
     */
    private val work get() = WorkManager.getInstance(app)

    @Before
    fun connected() {
        // The device's network is up and validated; Robolectric's starts unvalidated.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    @After
    fun stop() = server.close()

    private fun markForOffline(vararg ids: String) = runBlocking {
        val repository = SearchRepository()
        // Only results whose id is in ids are toggled, and each one exactly once.
        repository.searchYouTube("road band").filter { it.id in ids }.forEach { repository.toggleWantOffline(it) }
    }

    /**
     * Waits for SUCCEEDED only, so a failed run keeps waitFor polling until it gives up.
     */
    private fun awaitFinished(id: UUID) = waitFor { work.getWorkInfoById(id).get()?.state == WorkInfo.State.SUCCEEDED }

    @Test
    fun downloadRunStoresEverySongMarkedForOffline() = runBlocking {
        markForOffline("v1", "v3")
        CacheWorkScheduler.enqueueNow(app)
        // enqueueNow registers a single unique work under WORK_NAME_NOW, and that entry's id is
        // awaited.
        awaitFinished(work.getWorkInfosForUniqueWork(CachePrefetchWorker.WORK_NAME_NOW).get().single().id)
        val file = OfflineAudioStore.fileFor(app, "v1")
        // The whole 60,000-byte body is stored for v1, and the file's absolute path is recorded.
        assertEquals(60_000L, file.length())
        assertEquals(file.absolutePath, app.database.songDao().getById("v1")?.localPath)
        // The short body counts as failed: no file is kept and no path recorded.
        assertFalse(OfflineAudioStore.fileFor(app, "v3").exists())
        // v1.m4a is the only file in the directory, so the failed download left nothing behind.
        assertEquals(listOf("v1.m4a"), OfflineAudioStore.dir(app).list()!!.toList())
        assertNull(app.database.songDao().getById("v3")?.localPath)
    }

    @Test
    fun withPrefetchOffARunSkipsUnlessForced() {
        markForOffline("v1")
        // With prefetch on Wi-Fi off, a plain request succeeds but downloads nothing. enqueueNow
        // then stores the file anyway.
        app.preferences.prefetchOnWifi = false
        val request = OneTimeWorkRequestBuilder<CachePrefetchWorker>().build()
        work.enqueue(request)
        awaitFinished(request.id)
        assertFalse(OfflineAudioStore.fileFor(app, "v1").exists())
        CacheWorkScheduler.enqueueNow(app)
        waitFor { OfflineAudioStore.isReady(app, Song("v1", "", "", null)) }
    }
}

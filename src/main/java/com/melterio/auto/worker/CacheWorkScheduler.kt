/*
 * Enqueues CachePrefetchWorker with WorkManager in two ways: a six-hourly periodic run that needs
 * an unmetered network, and a one-off run on any connection, marked with KEY_FORCE. The two use
 * different unique names, so a one-off run never replaces or resets the periodic schedule.
 * clearCache hands off to the player's cache factory.
 */
package com.melterio.auto.worker

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.melterio.auto.player.CacheDataSourceFactory
import java.util.concurrent.TimeUnit

object CacheWorkScheduler {

    /** The periodic prefetch, on an unmetered network; an existing schedule is kept. */
    fun schedule(context: Context) {
        // KEEP means calling this on every app start neither restarts the six-hour timer nor adds
        // a second job.
        val request = PeriodicWorkRequestBuilder<CachePrefetchWorker>(6, TimeUnit.HOURS)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.UNMETERED).build())
            .build()
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            CachePrefetchWorker.WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request
        )
    }

    /** One run now, on any network, even with prefetch off. */
    fun enqueueNow(context: Context) {
        // KEY_FORCE lets the worker tell this run from the periodic one; REPLACE cancels a one-off
        // run that is still waiting or running and enqueues this one, so several taps in a row
        // leave a single run.
        val request = OneTimeWorkRequestBuilder<CachePrefetchWorker>()
            .setInputData(workDataOf(CachePrefetchWorker.KEY_FORCE to true))
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        WorkManager.getInstance(context).enqueueUniqueWork(
            CachePrefetchWorker.WORK_NAME_NOW, ExistingWorkPolicy.REPLACE, request
        )
    }

    /** Empties the streaming cache. */
    fun clearCache(context: Context) = CacheDataSourceFactory.clearCache(context)
}

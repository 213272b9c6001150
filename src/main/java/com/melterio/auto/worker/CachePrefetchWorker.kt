/*
 * Downloads audio for songs the repository marks as wanted offline, at most 80 per run, and
 * records each saved file in the song database. doWork runs only when the Wi-Fi prefetch
 * preference or the force flag is set, then drops songs that OfflineAudioStore already reports
 * ready and duplicate ids. Each remaining song goes through downloadSong, which resolves a stream
 * URL, writes a temporary file, checks its size, moves it to the final .m4a name and updates the
 * cache record. The run always ends in success, with done, failed and total counts as output data.
 */
package com.melterio.auto.worker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.melterio.auto.MelteRioApp
import com.melterio.auto.data.model.Song
import com.melterio.auto.youtube.SearchRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit

/**
 * Tải dần file âm thanh (M4A) về offline.
 */
class CachePrefetchWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    private val repository = SearchRepository()
    private val db = MelteRioApp.instance.database
    private val prefs = MelteRioApp.instance.preferences

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        // With the preference off and no KEY_FORCE input, the worker returns success without
        // output data, so the counts are absent.
        if (!prefs.prefetchOnWifi && !inputData.getBoolean(KEY_FORCE, false)) {
            return@withContext Result.success()
        }

        val dir = OfflineAudioStore.dir(applicationContext)
        if (!dir.exists()) dir.mkdirs()

        // Chỉ lấy bài chưa có file offline sẵn sàng
        val targets = repository.getWantOfflineSongs()
            .filter { !OfflineAudioStore.isReady(applicationContext, it) }
            .distinctBy { it.id }
            .take(MAX_PREFETCH)

        if (targets.isEmpty()) {
            return@withContext Result.success()
        }

        val client = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .build()

        var done = 0
        var failed = 0
        for (song in targets) {
            // A stop request ends the loop early, but the counts gathered so far are still
            // returned.
            if (isStopped) break
            try {
                // A song that became ready after the list was built is skipped and counted as
                // neither done nor failed.
                if (OfflineAudioStore.isReady(applicationContext, song)) continue
                if (downloadSong(client, dir, song)) done++ else failed++
            } catch (_: Exception) {
                failed++
            }
        }

        // The result is success even when every song fails. The counts are the run's output data,
        // which stays readable once it has finished, unlike progress.
        Result.success(
            workDataOf(
                KEY_PROGRESS_DONE to done,
                KEY_PROGRESS_FAILED to failed,
                KEY_PROGRESS_TOTAL to targets.size
            )
        )
    }

    private suspend fun downloadSong(client: OkHttpClient, dir: File, song: Song): Boolean {
        val resolved = repository.resolveSong(song)
        // A song without a stream URL returns false and is counted as failed.
        val streamUrl = resolved.streamUrl ?: return false

        val target = File(dir, "${resolved.id}.m4a")
        // An existing final file is reused without a download, and only its cache record is
        // refreshed.
        if (target.exists() && target.length() > MIN_BYTES) {
            db.songDao().updateCache(resolved.id, target.absolutePath, System.currentTimeMillis())
            return true
        }

        val temp = File(dir, "${resolved.id}.tmp")
        // A temporary file left by an earlier attempt is removed before the new copy is written.
        if (temp.exists()) temp.delete()

        val http = client.newCall(Request.Builder().url(streamUrl).build()).execute()
        if (!http.isSuccessful) {
            http.close()
            return false
        }
        val body = http.body ?: return false
        body.byteStream().use { input ->
            FileOutputStream(temp).use { out -> input.copyTo(out) }
        }
        // A short response is discarded. For example, a 20,000-byte body is deleted and the song
        // counts as failed.
        if (temp.length() < MIN_BYTES) {
            temp.delete()
            return false
        }
        // The old final file is deleted first so that the rename does not meet an existing file.
        if (target.exists()) target.delete()
        // Đổi tên thất bại thì chép sang rồi xoá file tạm
        if (!temp.renameTo(target)) {
            temp.copyTo(target, overwrite = true)
            temp.delete()
        }
        db.songDao().updateCache(resolved.id, target.absolutePath, System.currentTimeMillis())
        return true
    }

    companion object {
        const val WORK_NAME = "cache_prefetch"
        const val WORK_NAME_NOW = "cache_prefetch_now"
        /** Số bài tối đa mỗi lần chạy */
        private const val MAX_PREFETCH = 80
        /**
         * Reuse needs more than this size, but a fresh download needs only this size or more. A
         * file of exactly 50,000 bytes is accepted after download, but on a later run it is not
         * reused and is fetched again.
         */
        private const val MIN_BYTES = 50_000L
        const val KEY_FORCE = "force"
        /**
         * The three keys name the counts in the worker's output data.
         */
        const val KEY_PROGRESS_DONE = "done"
        const val KEY_PROGRESS_FAILED = "failed"
        const val KEY_PROGRESS_TOTAL = "total"
    }
}

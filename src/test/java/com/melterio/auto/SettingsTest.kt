/*
 * Drives the settings screen under Robolectric. Before each test, a lifetime licence is written
 * and SettingsActivity is built and resumed. Each test then finds a preference by key in the
 * SettingsFragment inside settingsContainer and clicks it. It checks what followed in the app's
 * preferences, WorkManager's unique work, the latest toast, the next started activity or the media
 * cache files.
 */
package com.melterio.auto

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.DataSpec
import androidx.preference.Preference
import androidx.work.WorkManager
import com.melterio.auto.player.CacheDataSourceFactory
import com.melterio.auto.ui.LicenseActivity
import com.melterio.auto.ui.SettingsActivity
import com.melterio.auto.ui.SettingsFragment
import com.melterio.auto.worker.CachePrefetchWorker
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app get() = MelteRioApp.instance
    private lateinit var activity: SettingsActivity

    @Before
    fun open() {
        // Runs before the activity is built, so the screen opens licensed. With expiresAt left at
        // 0, the licence counts as lifetime, which the licence-status test expects to see in the
        // summary.
        activateLicence(app)
        activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
    }

    /**
     * The !! turns a key the fragment lacks into a NullPointerException, so a renamed key fails
     * the test at once.
     */
    private fun pref(key: String): Preference =
        (activity.supportFragmentManager.findFragmentById(R.id.settingsContainer) as SettingsFragment).findPreference(key)!!

    /**
     * Counts work infos of every state under the unique name, so it reads 1 once a run has been
     * enqueued, finished or not. The get() call blocks on WorkManager's future.
     */
    private fun runsNow() = WorkManager.getInstance(app).getWorkInfosForUniqueWork(CachePrefetchWorker.WORK_NAME_NOW).get().size

    @Test
    fun switchesKeepTheirValuesAndPrefetchRunsWhenTurnedOn() {
        // Each click flips one switch, so the checks below mean the three started on, off and on.
        pref("auto_play_on_connect").performClick()
        pref("cache_only").performClick()
        pref("prefetch_wifi").performClick()
        assertFalse(app.preferences.autoPlayOnConnect)
        assertTrue(app.preferences.cacheOnly)
        assertFalse(app.preferences.prefetchOnWifi)
        assertEquals(0, runsNow())
        pref("prefetch_wifi").performClick()
        assertTrue(app.preferences.prefetchOnWifi)
        // Polled rather than read once, since the run may be enqueued after the click returns.
        waitFor { runsNow() == 1 }
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork(CachePrefetchWorker.WORK_NAME).get().size)
    }

    @Test
    fun downloadNowStartsARun() {
        pref("download_favorites_now").performClick()
        waitFor { runsNow() == 1 }
        assertEquals(app.getString(R.string.download_favorites_started), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun licenceStatusShowsTheExpiryAndOpensRenewal() {
        assertEquals(app.getString(R.string.license_lifetime), pref("license_status").summary)
        pref("license_status").performClick()
        // Robolectric hands out each started intent only once, so it is read once and kept in
        // next.
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(LicenseActivity::class.java.name, next.component!!.className)
        assertTrue(next.getBooleanExtra(LicenseActivity.EXTRA_RENEW, false))
        assertEquals("0.6.0 (8)", pref("app_version").summary)
    }

    @Test
    fun clearCacheEmptiesTheStreamingCache() = CatalogueServer().use { server ->
        // A factory built before the clear, as a live player holds it, reads on afterwards.
        val factory = CacheDataSourceFactory.get(app)
        // Reads the 60,000-byte test file in 8,192-byte chunks until end of input, so all of it
        // goes through the factory's data source.
        fun play() = factory.createDataSource().run {
            open(DataSpec(Uri.parse("${server.base}/audio/v1/60000")))
            while (read(ByteArray(8192), 0, 8192) != C.RESULT_END_OF_INPUT) continue
            close()
        }
        // Counts span files under media_cache by the .exo ending media3's SimpleCache gives them.
        fun cached() = File(app.cacheDir, "media_cache").walk().count { it.name.endsWith(".exo") }
        play()
        assertTrue(cached() > 0)
        pref("clear_cache").performClick()
        assertEquals(0, cached())
        // No assert follows: the check is that this read completes without an exception.
        play()
    }

    @Test
    fun androidAutoOpensWhereInstalledAndSaysSoWhereNot() {
        // Nothing resolves for the package yet, so this click can only toast. The shadow package
        // manager below then installs it with a MAIN/LAUNCHER activity, which the second click
        // must start.
        pref("android_auto_youtube").performClick()
        assertEquals(app.getString(R.string.android_auto_youtube_summary), ShadowToast.getTextOfLatestToast())
        val auto = ComponentName("com.google.android.projection.gearhead", "Launcher")
        shadowOf(app.packageManager).apply {
            installPackage(PackageInfo().apply { packageName = auto.packageName })
            addActivityIfNotPresent(auto)
            addIntentFilterForActivity(auto, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        pref("android_auto_youtube").performClick()
        assertEquals(auto.packageName, shadowOf(activity).nextStartedActivity.component!!.packageName)
    }
}

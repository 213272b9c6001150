/*
 * Shows the settings screen and binds each switch to a field of the shared preferences repository.
 * Each switch reads its stored value on creation and writes it back on every change. Action
 * entries start cache work, open the license screen, clear the cache or launch another app by
 * package name. The version text is set once, and the license summary is refreshed on every
 * resume. Each listener returns true, so the framework accepts the change or click.
 */
package com.melterio.auto.ui

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import com.melterio.auto.BuildConfig
import com.melterio.auto.MelteRioApp
import com.melterio.auto.R
import com.melterio.auto.data.prefs.PreferencesRepository
import com.melterio.auto.license.LicenseManager
import com.melterio.auto.worker.CacheWorkScheduler

class SettingsFragment : PreferenceFragmentCompat() {

    /**
     * Read from the app singleton when the fragment is constructed, so that instance must already
     * exist.
     */
    private val prefsRepo: PreferencesRepository = MelteRioApp.instance.preferences

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.preferences, rootKey)

        findPreference<SwitchPreferenceCompat>("auto_play_on_connect")?.apply {
            isChecked = prefsRepo.autoPlayOnConnect
            setOnPreferenceChangeListener { _, newValue ->
                prefsRepo.autoPlayOnConnect = newValue as Boolean
                true
            }
        }

        findPreference<SwitchPreferenceCompat>("cache_only")?.apply {
            isChecked = prefsRepo.cacheOnly
            setOnPreferenceChangeListener { _, newValue ->
                prefsRepo.cacheOnly = newValue as Boolean
                true
            }
        }

        findPreference<SwitchPreferenceCompat>("prefetch_wifi")?.apply {
            isChecked = prefsRepo.prefetchOnWifi
            setOnPreferenceChangeListener { _, newValue ->
                prefsRepo.prefetchOnWifi = newValue as Boolean
                // Turning prefetch on sets up the recurring work and starts one run now; turning
                // it off only stores the flag and cancels nothing here.
                if (newValue) {
                    CacheWorkScheduler.schedule(requireContext())
                    CacheWorkScheduler.enqueueNow(requireContext())
                }
                true
            }
        }

        findPreference<Preference>("download_favorites_now")?.setOnPreferenceClickListener {
            CacheWorkScheduler.enqueueNow(requireContext())
            Toast.makeText(requireContext(), R.string.download_favorites_started, Toast.LENGTH_LONG).show()
            true
        }

        findPreference<Preference>("license_status")?.setOnPreferenceClickListener {
            // Opens the license screen with the renew extra set to true.
            startActivity(Intent(requireContext(), LicenseActivity::class.java).putExtra("renew", true))
            true
        }

        findPreference<Preference>("clear_cache")?.setOnPreferenceClickListener {
            CacheWorkScheduler.clearCache(requireContext())
            Toast.makeText(requireContext(), R.string.clear_cache, Toast.LENGTH_SHORT).show()
            true
        }

        findPreference<Preference>("android_auto_youtube")?.setOnPreferenceClickListener {
            // This is null when that package is missing or has no launcher entry, and then a toast
            // is shown instead.
            val intent = requireContext().packageManager.getLaunchIntentForPackage("com.google.android.projection.gearhead")
            if (intent != null) {
                startActivity(intent)
            } else {
                Toast.makeText(requireContext(), R.string.android_auto_youtube_summary, Toast.LENGTH_LONG).show()
            }
            true
        }

        // Filled from the build's version name and version code.
        findPreference<Preference>("app_version")?.summary =
            getString(R.string.app_version_value, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE)
    }

    override fun onResume() {
        super.onResume()
        // Set on resume rather than at creation, so the expiry text is current after returning
        // from the license screen.
        findPreference<Preference>("license_status")?.summary = LicenseManager.expiryLabel(requireContext())
    }
}

/*
 * Shows SettingsFragment in the settings layout's container.
 */
package com.melterio.auto.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.melterio.auto.R

class SettingsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        // After recreation the fragment manager restores the fragment on its own, so a new one is
        // added only on a first start; adding it again would replace the restored one.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.settingsContainer, SettingsFragment())
                .commit()
        }
    }
}

/*
 * Drives the licence screen and the licence check in front of the main screen. open() builds
 * LicenseActivity through its lifecycle, optionally in renew mode. Tests either type codes, click
 * and read the views back, or activate a licence first through the shared helper. They then check
 * which activity is started next and whether the current one finishes. The last test checks that
 * opening the main screen with the helper's default licence records no revalidation time.
 */
package com.melterio.auto

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.melterio.auto.license.LicenseManager
import com.melterio.auto.ui.LicenseActivity
import com.melterio.auto.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LicenceTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * setup() runs create, start and resume, so the screen's texts are filled in before the test
     * reads them.
     */
    private fun open(renew: Boolean = false) = Robolectric.buildActivity(
        LicenseActivity::class.java, Intent(app, LicenseActivity::class.java).putExtra(LicenseActivity.EXTRA_RENEW, renew)
    ).setup().get()

    /**
     * Reads a TextView's text as a String. The !! fails the test if the id is not in the layout.
     */
    private fun LicenseActivity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    @Test
    fun emptyOrMalformedCodeIsInvalidAndTheButtonComesBack() {
        val activity = open()
        assertEquals(app.getString(R.string.license_title), activity.text(R.id.titleText))
        // Each code is tried in turn on the same screen: an empty string, a dashed code and free
        // text. All three must be rejected.
        for (code in listOf("", "NGHN-ABCD-EFGH-JKLM", "not a key")) {
            activity.findViewById<TextView>(R.id.licenseInput)!!.text = code
            activity.findViewById<View>(R.id.activateButton)!!.performClick()
            // The button turning enabled again marks the end of the check, so the error text is
            // read only afterwards.
            waitFor { activity.findViewById<View>(R.id.activateButton)!!.isEnabled }
            assertEquals(app.getString(R.string.license_invalid), activity.text(R.id.errorText))
            assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.errorText)!!.visibility)
        }
        assertFalse(LicenseManager.isActivated(app))
    }

    @Test
    fun activeLicenceGoesStraightToMain() {
        activateLicence(app)
        val activity = Robolectric.buildActivity(LicenseActivity::class.java).setup().get()
        // nextStartedActivity is the intent recorded from startActivity. The screen hands over to
        // MainActivity and finishes without showing the form.
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun renewModeShowsTheCurrentExpiry() {
        // 86_400_000 ms is one day, so this licence ends 30 days from now.
        activateLicence(app, expiresAt = System.currentTimeMillis() + 86_400_000L * 30)
        val activity = open(renew = true)
        assertEquals(app.getString(R.string.license_renew_title), activity.text(R.id.titleText))
        assertEquals(LicenseManager.expiryLabel(app), activity.text(R.id.statusText))
        // The status must be exactly expiryLabel's text, and that text must begin with the fixed
        // prefix.
        assertTrue(activity.text(R.id.statusText).startsWith("Expires on "))
    }

    @Test
    fun expiredLicenceShowsTheExpiredTitle() {
        // An expiry one second in the past switches the title to the expired one, even in renew
        // mode.
        activateLicence(app, expiresAt = System.currentTimeMillis() - 1_000L)
        val activity = open(renew = true)
        assertEquals(app.getString(R.string.license_expired_title), activity.text(R.id.titleText))
        assertEquals(LicenseManager.expiryLabel(app), activity.text(R.id.statusText))
    }

    @Test
    fun mainScreenRefusesWithoutALicence() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(LicenseActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun startRevalidatesOnlyWithASavedCode() {
        activateLicence(app)
        val service = startPlaybackService()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // settle() lets the work started by the screen finish before the preferences are read.
        settle()
        service.onDestroy()
        val prefs = app.getSharedPreferences("melterio_license", Context.MODE_PRIVATE)
        // No last_validate_at entry means no revalidation ran, and the licence still counts as
        // active.
        assertFalse(prefs.contains("last_validate_at"))
        assertTrue(LicenseManager.isActivated(app))
    }
}

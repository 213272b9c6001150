/*
 * Checks which broadcasts make AutoConnectReceiver start the playback service with the resume
 * action. send() finds the receiver registered for the intent, calls it directly and returns the
 * next started service, or null. carConnection() sets what the car connection query returns. A
 * resume needs an active licence, a connected state and auto-play on.
 */
package com.melterio.auto

import android.content.Intent
import android.net.Uri
import com.melterio.auto.service.AutoConnectReceiver
import com.melterio.auto.service.MusicPlaybackService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboCursor

@RunWith(RobolectricTestRunner::class)
class ReceiverTest {
    private val app = RuntimeEnvironment.getApplication()

    /** The broadcast as the system delivers it to the receiver the manifest registers. */
    private fun send(intent: Intent): Intent? {
        // single fails the test unless exactly one receiver registered for the intent is an
        // AutoConnectReceiver.
        val receiver = shadowOf(app).getReceiversForIntent(intent).single { it is AutoConnectReceiver }
        receiver.onReceive(app, intent)
        // nextStartedService also removes the intent it returns, so each send sees only what its
        // own broadcast started.
        return shadowOf(app).nextStartedService
    }

    /** The car host's answer to the connection query: 0 not connected, 2 projected from this phone. */
    private fun carConnection(state: Int) = shadowOf(app.contentResolver).setCursor(Uri.parse("content://androidx.car.app.connection"),
        RoboCursor().apply { setColumnNames(listOf("CarConnectionState")); setResults(arrayOf(arrayOf(state))) })

    @Test
    fun connectionEventsStartAResume() {
        activateLicence(app)
        // Set before the car connection broadcast, whose handling reads this query.
        carConnection(2)
        val actions = listOf(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_POWER_CONNECTED, "android.app.action.ENTER_CAR_MODE",
            "androidx.car.app.connection.action.CAR_CONNECTION_UPDATED")
        // USB_STATE counts only with its connected extra set to true. The other four actions need
        // no extras.
        for (intent in actions.map { Intent(it) } + Intent("android.hardware.usb.action.USB_STATE").putExtra("connected", true)) {
            val started = send(intent)
            assertEquals(MusicPlaybackService.ACTION_RESUME_ON_CONNECT, started?.action)
            assertEquals(MusicPlaybackService::class.java.name, started?.component?.className)
        }
    }

    @Test
    fun nothingStartsOnDisconnectWithAutoPlayOffOrWithoutALicence() {
        // Sent before activation: with no licence, even connecting power starts nothing.
        assertNull(send(Intent(Intent.ACTION_POWER_CONNECTED)))
        activateLicence(app)
        assertNull(send(Intent("android.hardware.usb.action.USB_STATE").putExtra("connected", false)))
        carConnection(0)
        assertNull(send(Intent("androidx.car.app.connection.action.CAR_CONNECTION_UPDATED")))
        // With auto-play off, even boot completion starts nothing, although the licence is active.
        MelteRioApp.instance.preferences.autoPlayOnConnect = false
        assertNull(send(Intent(Intent.ACTION_BOOT_COMPLETED)))
    }
}

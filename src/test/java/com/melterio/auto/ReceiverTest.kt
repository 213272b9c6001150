package com.melterio.auto

import android.content.Intent
import com.melterio.auto.service.AutoConnectReceiver
import com.melterio.auto.service.MusicPlaybackService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReceiverTest {
    private val app = RuntimeEnvironment.getApplication()

    /** The broadcast as the system delivers it to the receiver the manifest registers. */
    private fun send(intent: Intent): Intent? {
        val receiver = shadowOf(app).getReceiversForIntent(intent).single { it is AutoConnectReceiver }
        receiver.onReceive(app, intent)
        return shadowOf(app).nextStartedService
    }

    @Test
    fun connectionEventsStartAResume() {
        activateLicence(app)
        val actions = listOf(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_POWER_CONNECTED, "android.app.action.ENTER_CAR_MODE",
            "androidx.car.app.connection.action.CAR_CONNECTION_UPDATED")
        for (intent in actions.map { Intent(it) } + Intent("android.hardware.usb.action.USB_STATE").putExtra("connected", true)) {
            val started = send(intent)
            assertEquals(MusicPlaybackService.ACTION_RESUME_ON_CONNECT, started?.action)
            assertEquals(MusicPlaybackService::class.java.name, started?.component?.className)
        }
    }

    @Test
    fun nothingStartsOnUsbDisconnectWithAutoPlayOffOrWithoutALicence() {
        assertNull(send(Intent(Intent.ACTION_POWER_CONNECTED)))
        activateLicence(app)
        assertNull(send(Intent("android.hardware.usb.action.USB_STATE").putExtra("connected", false)))
        MelteRioApp.instance.preferences.autoPlayOnConnect = false
        assertNull(send(Intent(Intent.ACTION_BOOT_COMPLETED)))
    }
}

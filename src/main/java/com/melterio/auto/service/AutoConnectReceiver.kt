package com.melterio.auto.service

import android.app.UiModeManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.ContextCompat
import com.melterio.auto.MelteRioApp
import com.melterio.auto.license.LicenseManager

/**
 * Listens for boot / power / car / USB connection events and starts playback when
 * the "Auto-play when connecting" setting is enabled.
 *
 * Covered events:
 * - Boot completed
 * - Power connected
 * - Car mode entered
 * - Car connection updated
 * - USB connected
 */
class AutoConnectReceiver : BroadcastReceiver() {

    companion object {
        /**
         * Actions and the car connection query are plain strings, so no car-app library class is
         * needed.
         */
        private const val CAR_CONNECTION_UPDATED   = "androidx.car.app.connection.action.CAR_CONNECTION_UPDATED"
        private const val ENTERING_CAR_MODE        = "android.app.action.ENTERING_CAR_MODE"
        private const val USB_STATE_ACTION         = "android.hardware.usb.action.USB_STATE"
        private const val CAR_CONNECTION_URI       = "content://androidx.car.app.connection"
        private const val CAR_CONNECTION_STATE     = "CarConnectionState"
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Neither an inactive license nor a disabled setting starts anything, whatever the event.
        if (!LicenseManager.isActivated(context)) return

        val prefs = MelteRioApp.instance.preferences
        if (!prefs.autoPlayOnConnect) return

        val shouldPlay = when (intent.action) {
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_POWER_CONNECTED,
            UiModeManager.ACTION_ENTER_CAR_MODE,
            ENTERING_CAR_MODE -> true

            // This broadcast also comes on disconnect. The car host's connection provider tells
            // which: a state of 0 is not connected.
            CAR_CONNECTION_UPDATED ->
                context.contentResolver.query(Uri.parse(CAR_CONNECTION_URI), arrayOf(CAR_CONNECTION_STATE), null, null, null)
                    ?.use { it.moveToFirst() && it.getInt(it.getColumnIndexOrThrow(CAR_CONNECTION_STATE)) != 0 } == true

            // This broadcast also fires on disconnect. A missing "connected" extra counts as
            // disconnected.
            USB_STATE_ACTION ->
                intent.getBooleanExtra("connected", false)

            else -> false
        }

        if (!shouldPlay) return

        val serviceIntent = Intent(context, MusicPlaybackService::class.java).apply {
            action = MusicPlaybackService.ACTION_RESUME_ON_CONNECT
        }
        // The service must call startForeground soon after this, or the system stops it.
        ContextCompat.startForegroundService(context, serviceIntent)
    }
}

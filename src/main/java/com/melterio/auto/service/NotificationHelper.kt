/*
 * Builds the ongoing media-style notification that the playback service shows in the foreground,
 * tied to a MediaSession so the system can show that session's transport controls. On every call
 * it first registers the low-importance playback channel; creating a channel again with the same
 * id does not make a second one.
 */
package com.melterio.auto.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.annotation.OptIn
import androidx.core.app.NotificationCompat
import androidx.media3.common.util.UnstableApi
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaStyleNotificationHelper
import com.melterio.auto.R

object NotificationHelper {
    private const val CHANNEL_ID = "playback"

    /** The notification the playback service runs in the foreground with. */
    @OptIn(UnstableApi::class)
    fun buildPlaybackNotification(context: Context, session: MediaSession): Notification {
        // Notification channels exist only from API 26; on older releases NotificationCompat
        // ignores the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ID,
                    context.getString(R.string.notification_channel_name),
                    NotificationManager.IMPORTANCE_LOW,
                )
            )
        }
        // Title and text are fixed resource strings, not the current track; the MediaStyle built
        // from session carries the session's controls, and setOngoing keeps the user from swiping
        // the notification away.
        return NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_music_note)
            .setContentTitle(context.getString(R.string.notification_title))
            .setContentText(context.getString(R.string.notification_text))
            .setStyle(MediaStyleNotificationHelper.MediaStyle(session))
            .setOngoing(true)
            .build()
    }
}

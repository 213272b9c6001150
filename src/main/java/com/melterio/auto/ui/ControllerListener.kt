/*
 * Refreshes the activity's mini player whenever the player's playing state or metadata changes;
 * both events call one activity method.
 */
package com.melterio.auto.ui

import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player

class ControllerListener(private val activity: MainActivity) : Player.Listener {
    override fun onIsPlayingChanged(isPlaying: Boolean) = activity.updateMiniPlayer()
    override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) = activity.updateMiniPlayer()
}

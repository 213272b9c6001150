package com.melterio.auto.player

import android.content.Context
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import com.melterio.auto.data.model.Song

/**
 * Thin wrapper around ExoPlayer.
 */
@OptIn(UnstableApi::class)
class PlayerManager(context: Context) {

    private val exoPlayer: ExoPlayer

    // Tracks explicit user intent: true = user paused/stopped, false = user wants to play.
    @Volatile var userStopped = false
        /**
         * Only this class writes it, in its own play/pause methods and the forwarding overrides.
         */
        private set

    init {
        val cacheDataSourceFactory = CacheDataSourceFactory.get(context)
        val mediaSourceFactory = DefaultMediaSourceFactory(cacheDataSourceFactory)

        exoPlayer = ExoPlayer.Builder(context)
            .setMediaSourceFactory(mediaSourceFactory)
            .build()
            .apply {
                // Passing true lets ExoPlayer request audio focus and pause when focus is lost.
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(C.USAGE_MEDIA)
                        .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                        .build(),
                    true   // handleAudioFocus
                )
                // A prepared queue waits for an explicit play.
                playWhenReady = false
            }
    }

    /**
     * A [ForwardingPlayer] that adds the stop and play/pause commands and
     * records user play/pause intent in [userStopped].
     */
    val player: Player = object : ForwardingPlayer(exoPlayer) {
        // Stop and play/pause are advertised even if ExoPlayer does not list them, so controllers
        // show those buttons.
        override fun getAvailableCommands(): Player.Commands =
            super.getAvailableCommands().buildUpon()
                .add(Player.COMMAND_STOP)
                .add(Player.COMMAND_PLAY_PAUSE)
                .build()

        // Stop only pauses and never calls super.stop(), so the queue and position survive.
        override fun stop() {
            userStopped = true
            exoPlayer.pause()
            exoPlayer.playWhenReady = false
        }

        override fun pause() {
            userStopped = true
            exoPlayer.pause()
        }

        override fun play() {
            userStopped = false
            exoPlayer.play()
        }

        override fun setPlayWhenReady(playWhenReady: Boolean) {
            // Any request with false counts as a user stop, whatever its source.
            userStopped = !playWhenReady
            super.setPlayWhenReady(playWhenReady)
        }
    }

    /**
     * Loads an entire queue of songs into ExoPlayer, starting at [startIndex]
     * and [startPositionMs].
     * Replaces any previous queue.
     */
    fun setQueue(songs: List<Song>, startIndex: Int = 0, startPositionMs: Long = 0L) {
        // A new queue clears the stop intent, but playWhenReady is left unchanged.
        userStopped = false
        exoPlayer.setMediaItems(songs.toMediaItems(), startIndex, startPositionMs)
        exoPlayer.prepare()
    }

    /**
     * Appends [songs] to the END of the existing ExoPlayer queue.
     * Prepares the player only if the queue was empty before.
     */
    fun appendToQueue(songs: List<Song>) {
        exoPlayer.addMediaItems(songs.toMediaItems())
        // After the add, the count equals songs.size only if the queue was empty. An empty list on
        // an empty queue also prepares.
        if (exoPlayer.mediaItemCount == songs.size) {
            // Queue was empty before: prepare it
            exoPlayer.prepare()
        }
    }

    fun play() {
        userStopped = false
        exoPlayer.playWhenReady = true
        exoPlayer.play()
    }

    fun pause() {
        userStopped = true
        exoPlayer.playWhenReady = false
        exoPlayer.pause()
    }

    /** Skip to the next item in the queue. */
    fun skipNext() {
        if (exoPlayer.hasNextMediaItem()) {
            exoPlayer.seekToNextMediaItem()
        }
        // No-op at end of queue
    }

    /** Restart the current track if more than 3 seconds in, otherwise skip to the previous item. */
    fun skipPrevious() {
        // At 3.5 s the track restarts. At 2.5 s playback moves to the previous item, and on the
        // first item nothing happens.
        if (exoPlayer.currentPosition > 3_000L) {
            exoPlayer.seekTo(0L)
        } else if (exoPlayer.hasPreviousMediaItem()) {
            exoPlayer.seekToPreviousMediaItem()
        }
    }

    /** The mediaId of the currently playing item, or null if queue is empty. */
    fun currentMediaId(): String? = exoPlayer.currentMediaItem?.mediaId

    /** Index of the currently playing item within the ExoPlayer queue. */
    fun currentIndex(): Int = exoPlayer.currentMediaItemIndex

    /** Current playback position in milliseconds. */
    fun currentPositionMs(): Long = exoPlayer.currentPosition

    fun release() {
        exoPlayer.release()
    }

    /**
     * Listeners attach to ExoPlayer, not the forwarding wrapper.
     */
    fun addListener(listener: Player.Listener) {
        exoPlayer.addListener(listener)
    }
}

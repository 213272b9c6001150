/*
 * Runs a whole car session against the local catalogue: licence, service start, a browser
 * connection under the car host's package, the library root, two browse nodes, a search, and
 * playback of one item, printing each answer. use closes CatalogueServer when the block ends, and
 * the browser and service are released at its end.
 */
package com.melterio.auto

import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.session.MediaBrowser
import com.google.common.util.concurrent.ListenableFuture
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The car-host example: a media3 MediaBrowser connects to MusicPlaybackService as Android Auto
 * would, browses, searches and plays one item, and prints what came back. The YouTube stand-in
 * reads the catalogue that CatalogueServer serves on 127.0.0.1. Run with
 * `mvn test -Dtest=CarHostExample` (see README).
 */
@RunWith(RobolectricTestRunner::class)
class CarHostExample {
    /**
     * get() is called once waitFor's isDone condition holds; a failed future makes it throw.
     */
    private fun <T> ListenableFuture<T>.await(): T {
        waitFor { isDone }
        return get()
    }

    /**
     * Prints id, title and, when present, artist: "v2: Night Drive — Road Band".
     */
    private fun MediaItem.line() = "$mediaId: ${mediaMetadata.title}" + (mediaMetadata.artist?.let { " — $it" } ?: "")

    private fun MediaBrowser.printChildren(parentId: String) {
        println("Children of $parentId:")
        // value is null for an error result, so !! makes a failed browse throw instead of printing
        // nothing; at most 50 children of page 0 are listed.
        getChildren(parentId, 0, 50, null).await().value!!.forEach { println("  " + it.line()) }
    }

    @Test
    fun run() = CatalogueServer().use {
        // The example starts behind the licence gate: its own setup writes the activated state.
        activateLicence(RuntimeEnvironment.getApplication())
        val service = startPlaybackService()
        val browser = connectBrowser("com.google.android.projection.gearhead")
        println("Library root: " + browser.getLibraryRoot(null).await().value!!.line())
        browser.printChildren("root")
        browser.printChildren("demo")
        // search only reports how many results there are; the items come from getSearchResult
        // afterwards.
        browser.search("road band", null).await()
        println("Search \"road band\":")
        browser.getSearchResult("road band", 0, 50, null).await().value!!.forEach { println("  " + it.line()) }
        // The browser sends only an id, so the service has to look up v2 and resolve its stream;
        // the wait checks the service's own player, not the browser's copy of it.
        browser.setMediaItems(listOf(MediaItem.Builder().setMediaId("v2").build()))
        browser.play()
        val player: Player = service.sessions[0].player
        waitFor { player.currentMediaItem?.mediaId == "v2" && player.playWhenReady }
        // localConfiguration.uri is the stream address that the service filled in for the bare id.
        println("Playing: ${player.currentMediaItem!!.line()} from ${player.currentMediaItem!!.localConfiguration!!.uri}")
        browser.release()
        service.onDestroy()
    }
}

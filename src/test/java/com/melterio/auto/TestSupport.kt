/*
 * Shared helpers for the Robolectric tests: they write licence state to shared preferences, wire
 * bindService to an in-test MusicPlaybackService and connect a MediaBrowser to it. They also pump
 * the main looper while other threads work, and serve a catalogue over local HTTP. CatalogueServer
 * points the NewPipe stubs at itself through a system property that Catalogue.load reads on every
 * lookup, so lookups fail once the server is closed. connectBrowser relies on the bindings
 * startPlaybackService registers, so that call comes first.
 */
package com.melterio.auto

import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.Looper
import androidx.media3.session.MediaBrowser
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionToken
import com.melterio.auto.service.MusicPlaybackService
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The tests' own setup writes the activated state of an issued licence (lifetime, or until
 * [expiresAt]); no key is made.
 */
fun activateLicence(context: Context, expiresAt: Long = 0L) {
    // commit() writes before it returns, so the state is in place before the caller builds
    // anything.
    context.getSharedPreferences("melterio_license", Context.MODE_PRIVATE).edit()
        .putBoolean("activated", true).putLong("expires_at", expiresAt).commit()
}

/** The host's part in binding: a bindService to MusicPlaybackService reaches this instance. */
fun startPlaybackService(): MusicPlaybackService {
    val app = RuntimeEnvironment.getApplication()
    // create() runs only onCreate. The binders registered below come from this one instance, so a
    // bind reaches this service.
    val service = Robolectric.buildService(MusicPlaybackService::class.java).create().get()
    val name = ComponentName(app, MusicPlaybackService::class.java)
    // Both actions are registered, so a bind with either one reaches the same service.
    for (action in listOf(MediaSessionService.SERVICE_INTERFACE, MediaLibraryService.SERVICE_INTERFACE)) {
        val intent = Intent(action).setComponent(name)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, service.onBind(intent))
    }
    return service
}

/** A MediaBrowser connected to MusicPlaybackService from [packageName], as the car's host connects. */
fun connectBrowser(
    packageName: String = RuntimeEnvironment.getApplication().packageName,
    listener: MediaBrowser.Listener = object : MediaBrowser.Listener {},
): MediaBrowser {
    val app = RuntimeEnvironment.getApplication()
    // The wrapper makes the browser report packageName as its own, so the service sees the
    // connection as coming from that package.
    val context = object : ContextWrapper(app) {
        override fun getPackageName() = packageName
    }
    val future = MediaBrowser.Builder(context, SessionToken(app, ComponentName(app, MusicPlaybackService::class.java)))
        .setListener(listener).buildAsync()
    // The future completes through main-looper callbacks, so calling get() at once would block the
    // very looper it waits on. Once waitFor sees it done, get() returns without waiting.
    waitFor { future.isDone }
    return future.get()
}

/** Runs the main looper, its clock keeping pace, until [done], for work done on other threads. */
fun waitFor(timeoutMs: Long = 15_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        // Each pass advances the looper clock 10 ms and runs what is due. It then sleeps 10 ms of
        // real time so other threads move on, keeping the two clocks roughly in step until the
        // deadline, after which check throws.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(10)
    }
}

/** Runs the main looper for a while, for checks that nothing happens. */
fun settle() {
    // With a 10 ms sleep per pass, this gives at most about 70 passes, moving the looper clock on
    // by at most about 700 ms.
    val end = System.currentTimeMillis() + 700
    waitFor { System.currentTimeMillis() > end }
}

/**
 * The YouTube catalogue the NewPipe stand-in reads, served on 127.0.0.1 with its audio files:
 * v1 and v2 have full audio, v3 a short one, v4 is live; playlist PL1 holds v1 and v2, and PL2, longer
 * than a page, 101 of them in turn.
 */
class CatalogueServer : AutoCloseable {
    /**
     * Port 0 lets the system pick a free port, which base reads back.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val base = "http://127.0.0.1:${server.address.port}"

    init {
        // Each audio URL ends in its byte count, which the handler serves. Duration is in seconds,
        // so 200 reaches the app as 200,000 ms.
        fun video(id: String, title: String, audioBytes: Int, live: Boolean = false) = JSONObject()
            .put("id", id).put("title", title).put("uploader", "Road Band").put("duration", 200)
            .put("live", live).put("thumbnail", "$base/img/$id.png")
            .put("audio", JSONArray().put(JSONObject().put("url", "$base/audio/$id/$audioBytes").put("bitrate", 128)))
        // PL2 lists 101 ids alternating v1, v2, v1 and so on (index 0 gives v1, index 1 gives v2),
        // one more than the stubs' 100-item page.
        val catalogue = JSONObject()
            .put("videos", JSONArray().put(video("v1", "Highway Song", 60_000)).put(video("v2", "Night Drive", 60_000))
                .put(video("v3", "Short Clip", 1_000)).put(video("v4", "Live Radio", 60_000, live = true)))
            .put("playlists", JSONArray().put(JSONObject().put("id", "PL1").put("name", "Road Trip")
                .put("videos", JSONArray().put("v1").put("v2")))
                .put(JSONObject().put("id", "PL2").put("name", "Long Drive").put("videos", JSONArray(List(101) { "v${it % 2 + 1}" }))))
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            val body = when {
                path == "/catalogue.json" -> catalogue.toString().toByteArray()
                // For /audio/v1/60000 this serves 60,000 bytes counting 0, 1, 2 and so on,
                // wrapping past 127 as Byte does.
                path.startsWith("/audio/") -> ByteArray(path.substringAfterLast('/').toInt()) { it.toByte() }
                else -> null
            }
            // A length of -1 sends the 404 with no body. A 200 sends the exact length.
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        server.start()
        // Set only after start, so a stub never reads an address that is not yet serving.
        System.setProperty("newpipe.catalogue.url", "$base/catalogue.json")
    }

    override fun close() {
        // Cleared before the stop, so later lookups fail at once with Catalogue.load's
        // missing-property IOException.
        System.clearProperty("newpipe.catalogue.url")
        server.stop(0)
    }
}

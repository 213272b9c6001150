/*
 * Adapts OkHttp to NewPipe's Downloader: execute copies the URL and method of NewPipe's request
 * into an OkHttp request, runs it synchronously and returns the status code with the whole body
 * read as a string.
 */
package com.melterio.auto.youtube

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import org.schabi.newpipe.extractor.downloader.Downloader
import org.schabi.newpipe.extractor.downloader.Request
import org.schabi.newpipe.extractor.downloader.Response

/** The HTTP client NewPipe fetches through, on OkHttp like the rest of the app. */
class NewPipeDownloader(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build(),
) : Downloader() {

    override fun execute(request: Request): Response {
        val call = okhttp3.Request.Builder()
            .url(request.url())
            .method(request.httpMethod(), null)
            .build()
        // use closes the response after the body is read; a missing body becomes an empty string,
        // and an HTTP error status is returned as the code, not thrown.
        client.newCall(call).execute().use { resp ->
            return Response(resp.code, resp.body?.string().orEmpty())
        }
    }
}

/*
 * Posts JSON to playback API routes on one configured backend and returns the reply body as text.
 * post checks the origin, path, body size and headers before any network call, then accepts only a
 * 200 JSON reply read under a size cap. Rule breaks raise IllegalArgumentException; backend and
 * reply problems raise BackendNotConfigured, BackendHttpException or IOException.
 */
package com.example.hitv.data.playback

import com.example.hitv.data.catalog.BackendHttpException
import com.example.hitv.data.catalog.BackendNotConfigured
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.URI
import java.util.concurrent.TimeUnit
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class HttpPlaybackJsonTransport(
    private val base: String,
    private val localDebug: Boolean = false,
    client: OkHttpClient = OkHttpClient(),
) : PlaybackJsonTransport {
    /**
     * Built from the supplied client, so its other settings carry over; the whole call is capped
     * at 20 s on top of the connect and read limits.
     */
    private val http = client.newBuilder()
        // Redirects are not followed, so request headers stay on the configured origin.
        .followRedirects(false)
        .followSslRedirects(false)
        // Failed requests are not silently resent by the transport.
        .retryOnConnectionFailure(false)
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .callTimeout(20, TimeUnit.SECONDS)
        .build()
    /**
     * Runs on the IO dispatcher because execute blocks the thread.
     */
    override suspend fun post(path: String, body: String, headers: Map<String, String>): String = withContext(
        Dispatchers.IO,
    ) {
        if (base.isBlank()) throw BackendNotConfigured()
        val origin = URI(base)
        val origins = setOf("10.0.2.2", "127.0.0.1", "localhost")
        // Plain http passes only in localDebug and only for loopback or emulator hosts; a path
        // inside base is not rejected and stays in the URL.
        require(
            origin.host != null &&
                origin.userInfo == null &&
                origin.query == null &&
                origin.fragment == null &&
                (origin.scheme == "https" || (localDebug && origin.scheme == "http" && origin.host in origins)),
        )
        // Only playback API routes may be posted to.
        require(Regex("/api/v2/playback/[a-zA-Z0-9/-]+").matches(path))
        // The limit counts UTF-8 bytes, so 2048 two-byte characters already reach it.
        require(body.toByteArray(Charsets.UTF_8).size <= 4096)
        val request = Request.Builder().url(base.trimEnd('/') + path)
            .header("Accept", "application/json")
            .header("Cache-Control", "no-store")
        // Only these two names pass, and values may not hold control characters; header replaces
        // any earlier value of the same name.
        headers.forEach { (name, value) ->
            require(
                name in setOf(
                    "Authorization",
                    "Idempotency-Key",
                ) && value.none { it < ' ' || it == '\u007F' },
            )
            request.header(name, value)
        }
        // use closes the response on every path; any status but 200, such as 204 or an unfollowed
        // 3xx, raises BackendHttpException.
        http.newCall(request.post(body.toRequestBody("application/json".toMediaType())).build()).execute().use { response ->
            if (response.code != 200) throw BackendHttpException(response.code)
            // Parameters are stripped, so application/json; charset=utf-8 passes.
            if (response.header("Content-Type")?.substringBefore(';')?.trim() != "application/json") {
                throw IOException("Invalid playback response")
            }
            val output = ByteArrayOutputStream()
            val source = requireNotNull(response.body)
            source.byteStream().use { input ->
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    // The total is checked before each write: exactly 262144 bytes pass, one byte
                    // more fails.
                    if (output.size() + read > PLAYBACK_API_BODY_LIMIT_BYTES) {
                        throw java.io.IOException("Playback response too large")
                    }
                    output.write(buffer, 0, read)
                }
            }
            // Always decoded as UTF-8, whatever charset the header named.
            output.toString("UTF-8")
        }
    }
    companion object { private const val PLAYBACK_API_BODY_LIMIT_BYTES = 256 * 1024 }
}

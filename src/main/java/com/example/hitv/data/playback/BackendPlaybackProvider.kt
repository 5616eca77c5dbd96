/*
 * Turns a catalog playback identity into a PlaybackResult by calling a backend endpoint and
 * strictly validating its JSON reply. resolve builds the movie or episode path and calls the
 * client on the IO dispatcher under a 22-second timeout. It passes the body to decode and maps
 * transport and HTTP errors to Failed or Unavailable. decode checks that the reply echoes the
 * requested identity, then maps an "unavailable" reason or builds a PlaybackSource from a "ready"
 * block. The injected clock, in epoch seconds, decides expiry for the authorization and for the
 * variants.
 */
package com.example.hitv.data.playback

import com.example.hitv.data.catalog.BackendClient
import com.example.hitv.data.catalog.BackendHttpException
import com.example.hitv.model.MediaType
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

class BackendPlaybackProvider(
    private val client: BackendClient,
    private val clock: () -> Long = { System.currentTimeMillis() / 1000L },
) : PlaybackProvider {

    override suspend fun resolve(identity: CatalogPlaybackId): PlaybackResult = withContext(Dispatchers.IO) {
        try {
            withTimeout(22_000L) {
                val path = if (identity.key.mediaType == MediaType.MOVIE) {
                    "/api/v1/playback/movie/${identity.key.contentId}"
                } else {
                    "/api/v1/playback/tv/${identity.key.contentId}/seasons/${identity.season}/episodes/${identity.episode}"
                }
                decode(client.get(path, emptyMap()), identity)
            }
        } catch (e: TimeoutCancellationException) {
            PlaybackResult.Failed(ProviderIssue.NETWORK)
        } catch (e: BackendHttpException) {
            // When http returns null for the status, the item is reported as Unavailable instead
            // of as a failure.
            PlaybackFailure.http(e.status)?.let { PlaybackResult.Failed(it) } ?: PlaybackResult.Unavailable
        } catch (e: IOException) {
            PlaybackResult.Failed(ProviderIssue.NETWORK)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            PlaybackResult.Failed(ProviderIssue.INVALID_RESPONSE)
        }
    }

    // The field must be a JSON number whose text is a plain decimal with no sign, fraction,
    // exponent or leading zero, so "1.0", "1e3" and "007" all fail. A missing field or a value
    // beyond Long range throws, which decode turns into an invalid response.
    private fun JsonObject.integer(name: String, min: Long, max: Long): Long {
        val value = this[name]
        require(value.isJsonPrimitive && value.asJsonPrimitive.isNumber)
        val text = value.asString
        require(text.matches(Regex("0|[1-9][0-9]*")))
        val number = text.toLong()
        require(number in min..max)
        return number
    }

    // The key must be present, but an explicit JSON null yields null, so an absent field and a
    // null field are treated differently.
    private fun JsonObject.nullableInteger(name: String, min: Long, max: Long): Long? {
        require(has(name))
        return if (this[name].isJsonNull) null else integer(name, min, max)
    }

    // Every require failure or parse exception inside runCatching falls through to
    // INVALID_RESPONSE. Expired cases leave early through return@runCatching.
    fun decode(raw: String, identity: CatalogPlaybackId): PlaybackResult = runCatching {
        // The size limit counts UTF-8 bytes, not characters.
        require(raw.toByteArray(Charsets.UTF_8).size <= 256 * 1024)
        val root = JsonParser.parseString(raw).asJsonObject
        require(root.integer("apiVersion", 1, 1) == 1L)
        val data = root.getAsJsonObject("data")
        val ident = data.getAsJsonObject("identity")
        require(ident["mediaType"].asString == if (identity.key.mediaType == MediaType.TV) "tv" else "movie")
        // The comparison is done on the decimal string, so a contentId such as "0123" can never
        // match.
        require(ident.integer("tmdbId", 1, 999_999_999_999_999L).toString() == identity.key.contentId)
        // For a movie, season and episode must be JSON null to equal a null identity season and
        // episode.
        require(ident.nullableInteger("season", 0, 9999)?.toInt() == identity.season)
        require(ident.nullableInteger("episode", 1, 99999)?.toInt() == identity.episode)
        // An availability other than "unavailable" or "ready" throws and is reported as
        // INVALID_RESPONSE.
        when (data["availability"].asString) {
            "unavailable" -> when (data["reason"].asString) {
                "EXPIRED" -> PlaybackResult.Failed(ProviderIssue.EXPIRED)
                "NOT_LICENSED" -> PlaybackResult.Failed(ProviderIssue.DENIED)
                else -> PlaybackResult.Unavailable
            }
            "ready" -> {
                val auth = data.getAsJsonObject("authorization")
                require(auth["nativePlayback"].let { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean && it.asBoolean })
                val expiresAt = auth.integer("expiresAt", 0, 253_402_300_799L)
                // An authorization that has already lapsed is reported as expired, not as malformed.
                if (expiresAt <= clock()) {
                    return@runCatching PlaybackResult.Failed(ProviderIssue.EXPIRED)
                }
                val source = data.getAsJsonObject("source")
                val hosts = source.getAsJsonArray("allowedHosts").map { it.asString }
                // Duplicates are rejected before the list becomes a set. Each host must then pass
                // NativeStreamPolicy.host.
                require(hosts.size in 1..12 && hosts.distinct().size == hosts.size)
                val parsedHosts = hosts.toSet()
                require(parsedHosts.size in 1..12 && parsedHosts.all(NativeStreamPolicy::host))
                val variants = source.getAsJsonArray("variants").map {
                    val value = it.asJsonObject
                    VideoVariant(
                        id = value["id"].asString,
                        label = value["label"].asString,
                        uri = value["url"].asString,
                        kind = StreamKind.valueOf(value["format"].asString.uppercase()),
                        expiresAtSeconds = if (value.has("expiresAt")) value.integer("expiresAt", 1, 253_402_300_799L) else null,
                    )
                }
                val subtitles = source.getAsJsonArray("subtitles").map {
                    val value = it.asJsonObject
                    PlaybackSubtitle(
                        language = value["language"].asString,
                        label = value["label"].asString,
                        uri = value["url"].asString,
                        mimeType = value["mimeType"]?.asString ?: "text/vtt",
                    )
                }
                require(variants.size in 1..12 && subtitles.size <= 32)
                require(variants.all { isPlainText(it.id, 80) && isPlainText(it.label, 80) })
                require(subtitles.all { isPlainText(it.label, 80) && it.language.matches(Regex("[a-z]{2,3}(-[A-Za-z0-9]{2,8})?")) && it.mimeType in PlaybackSubtitle.supportedMimeTypes })
                // When no variant is available at the current clock time, the result is EXPIRED
                // rather than malformed.
                if (variants.none { it.available(clock()) }) {
                    return@runCatching PlaybackResult.Failed(ProviderIssue.EXPIRED)
                }
                val parsedSource = PlaybackSource(
                    id = source["id"].asString,
                    title = source["title"].asString,
                    credit = source["credit"].asString,
                    variants = variants,
                    subtitles = subtitles,
                    catalogIdentity = identity,
                    allowedHosts = parsedHosts,
                    expiresAtSeconds = expiresAt,
                )
                require(isPlainText(parsedSource.id, 80) && isPlainText(parsedSource.title, 300) && isPlainText(parsedSource.credit, 600))
                // PlaybackRouter.validSource with demo set to false makes the final check on the
                // assembled source.
                require(PlaybackRouter.validSource(parsedSource, demo = false))
                PlaybackResult.Ready(parsedSource)
            }
            else -> error("invalid")
        }
    }.getOrElse { PlaybackResult.Failed(ProviderIssue.INVALID_RESPONSE) }

    // Length is counted in UTF-16 chars. Any control character below 32, such as a tab or newline,
    // or DEL (127) rejects the text.
    private fun isPlainText(text: String, max: Int): Boolean =
        text.length in 1..max && text.isNotBlank() && text.all { it.code >= 32 && it.code != 127 }
}

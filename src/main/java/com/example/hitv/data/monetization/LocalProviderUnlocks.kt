/*
 * Implements ProviderUnlocks against an offers service at baseUrl through LocalDemoOffers, keeping
 * at most one offer session per title and country in a small JSON file under directory.
 * availability and create post the same body of media type, numeric id and country. create stores
 * the returned session, saved reloads and refreshes it, and reveal trades a session for a provider
 * list. Each response must echo the requested content key and country and pass size and shape
 * checks, so bad data fails with an exception instead of being returned.
 */
package com.example.hitv.data.monetization

import com.example.hitv.data.discovery.AtomicTextStorage
import com.example.hitv.model.MediaKey
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.net.URI
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

class LocalProviderUnlocks(
    private val baseUrl: String,
    private val directory: File,
    suppliedClient: OkHttpClient? = null,
) : ProviderUnlocks {
    /**
     * Built on first use; a supplied client is used unchanged, otherwise redirects and retries are
     * off so each request hits only the given URL, once.
     */
    private val client by lazy {
        suppliedClient ?: OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .callTimeout(25, TimeUnit.SECONDS)
            .followRedirects(false)
            .followSslRedirects(false)
            .retryOnConnectionFailure(false)
            .build()
    }

    override suspend fun availability(
        key: MediaKey,
        country: String,
    ) = withContext(Dispatchers.IO) {
        // Country must be two uppercase letters, so "US" passes and "us" fails before any request
        // is made.
        validCountry(country)
        val response = transport(key, country).request(
            "POST",
            "${PREFIX}/availability",
            null,
            body(key, country).toString(),
        )
        // Rejects a reply meant for another title or country, for example "tv:603" when
        // "movie:603" was asked.
        require(response.get("contentKey").asString == contentKey(key) && response.get("country").asString == country)
        val count = response.get("providerCount").asInt
        require(count in 0..500)
        // A reply with available true but providerCount 0 still yields false.
        ProviderAvailability(response.get("available").asBoolean && count > 0, count)
    }

    override suspend fun saved(
        key: MediaKey,
        country: String,
    ) = withContext(Dispatchers.IO) {
        // With no stored file this returns null without any network call.
        val stored = storage(key, country).read() ?: return@withContext null
        val value = JsonParser.parseString(stored).asJsonObject
        val session = OfferSession(
            value.get("id").asString,
            value.get("token").asString,
            value.get("expiresAt").asLong,
        )
        // Equal to the current second already counts as expired, and a locally expired session is
        // dropped without asking the server.
        if (session.expiresAt <= System.currentTimeMillis() / 1000L) return@withContext null
        try {
            refresh(key, country, session)
        } catch (error: DemoOfferException) {
            // Only a server-side expiry becomes null; other offer errors propagate, and the stored
            // file is left in place either way.
            if (error.expired) null else throw error
        }
    }

    override suspend fun create(
        key: MediaKey,
        country: String,
        language: String,
    ) = withContext(Dispatchers.IO) {
        validCountry(country)
        // "pt-BR" becomes "pt", while "de-DE" or an unknown code falls back to "en".
        val safeLanguage = language.substringBefore('-').takeIf(LANGUAGES::contains) ?: "en"
        val response = transport(key, country).request(
            "POST",
            "${PREFIX}/sessions",
            null,
            body(key, country).apply { addProperty("language", safeLanguage) }.toString(),
        )
        val session = OfferSession(
            response.get("sessionId").asString,
            response.get("sessionToken").asString,
            response.get("expiresAt").asLong,
        )
        // Checked before decode and persist, so a malformed id or token is never written to disk.
        session.validate()
        val progress = response.decode(session, key, country)
        // Persisting after decode means a reply that fails any check leaves the previously stored
        // session untouched.
        session.persist(key, country)
        progress
    }

    override suspend fun refresh(
        key: MediaKey,
        country: String,
        session: OfferSession,
    ) = withContext(Dispatchers.IO) {
        session.validate()
        transport(key, country).request("GET", "${PREFIX}/sessions/${session.id}", session)
            .decode(session, key, country)
    }

    override suspend fun reveal(
        key: MediaKey,
        country: String,
        session: OfferSession,
    ) = withContext(Dispatchers.IO) {
        session.validate()
        val response = transport(key, country).request(
            "POST",
            "${PREFIX}/sessions/${session.id}/reveal",
            session,
            "",
        )
        require(response.get("contentKey").asString == contentKey(key) && response.get("country").asString == country)
        // A link that is not an https themoviedb.org URL is dropped to null, not rejected.
        val link = response.optionalString("link")?.takeIf(::allowedLink)
        // Provider kinds outside KINDS are silently filtered; a missing providers or kinds array
        // throws.
        val providers = response.getAsJsonArray("providers").map { element ->
            val provider = element.asJsonObject
            WatchProvider(
                provider.get("id").asInt,
                provider.get("name").asString,
                provider.optionalString("logo")?.takeIf(::allowedLogo),
                provider.getAsJsonArray("kinds").map { it.asString }.filter { it in KINDS },
            )
        }
        require(providers.size <= 500 && providers.all { it.id > 0 && it.name.length in 1..100 })
        ProviderReveal(link, providers)
    }

    /**
     * A new transport per call, sharing the same per-title storage file as saved and create for
     * that key and country.
     */
    private fun transport(key: MediaKey, country: String) = LocalDemoOffers(
        baseUrl,
        storage(key, country),
        client,
    ).apply {
        // Set only when baseUrl itself is https.
        allowProductionHttps = this@LocalProviderUnlocks.baseUrl.startsWith("https://")
        // Only forward a plausible system user agent without control characters.
        System.getProperty("http.agent")?.takeIf {
            it.length in 10..512 && it.none(Char::isISOControl)
        }?.let { userAgent = it }
    }

    // One file per title and country, named by the SHA-256 of the content key and country.
    private fun storage(key: MediaKey, country: String) = AtomicTextStorage(
        File(directory, "${
            MessageDigest.getInstance("SHA-256")
                .digest("${contentKey(key)}:$country".toByteArray())
                .joinToString("") { "%02x".format(it) }
        }.json"),
        64 * 1024L,
    )

    /**
     * Overwrites the whole file with just id, token and expiresAt.
     */
    private fun OfferSession.persist(key: MediaKey, country: String) {
        storage(key, country).write(
            JsonObject().apply {
                addProperty("id", id)
                addProperty("token", token)
                addProperty("expiresAt", expiresAt)
            }.toString(),
        )
    }

    private fun body(key: MediaKey, country: String) = JsonObject().apply {
        // For example MOVIE becomes "movie", matching the prefix used by contentKey.
        addProperty("mediaType", key.mediaType.name.lowercase(Locale.ROOT))
        addProperty("tmdbId", tmdbId(key))
        addProperty("country", country)
    }

    private fun JsonObject.decode(session: OfferSession, key: MediaKey, country: String): OfferProgress {
        require(get("contentKey").asString == contentKey(key) && get("country").asString == country)
        // The server must echo this session's id and require exactly two verifications.
        require(get("sessionId").asString == session.id && get("required").asInt == 2)
        val offers = getAsJsonArray("offers").map { element ->
            val offer = element.asJsonObject
            DemoOffer(
                offer.get("id").asString,
                offer.get("title").asString,
                offer.get("summary").asString,
                offer.get("verified").asBoolean,
                offer.optionalString("requiredAction").orEmpty(),
                offer.optionalString("imageUrl")?.takeIf(::allowedImage),
                offer.optionalString("offerUrl")?.takeIf(::allowedOfferLink),
            )
        }
        // At most 20 offers, each with a non-empty title and summary within these lengths.
        require(offers.size <= 20 && offers.all { it.title.length in 1..200 && it.summary.length in 1..2000 && it.requiredAction.length <= 1000 })
        val verified = get("verified").asInt
        val unlocked = get("unlocked").asBoolean
        // unlocked must agree with verified, so verified 2 with unlocked false, or 1 with true, is
        // rejected.
        require(verified in 0..2 && unlocked == (verified >= 2))
        return OfferProgress(session, offers, verified, unlocked)
    }

    /**
     * Missing and JSON null both yield null.
     */
    private fun JsonObject.optionalString(name: String) =
        get(name)?.takeUnless { it.isJsonNull }?.asString
    private fun OfferSession.validate() {
        // Id must be 32 and token 64 lowercase hex characters.
        require(Regex("[a-f0-9]{32}").matches(id) && Regex("[a-f0-9]{64}").matches(token))
        // Throws the expired form of DemoOfferException, which saved turns into null.
        if (expiresAt <= System.currentTimeMillis() / 1000L) throw DemoOfferException(true)
    }

    companion object {
        private const val PREFIX = "/api/v1/offers/providers"
        private val LANGUAGES = setOf("en", "ar", "fr", "es", "pt", "hi", "ko", "zh")
        val KINDS = setOf("subscription", "free", "ads", "rent", "buy")

        /**
         * For example MOVIE with contentId "603" gives "movie:603"; this string is also hashed
         * into the storage file name.
         */
        fun contentKey(key: MediaKey) = "${key.mediaType.name.lowercase(Locale.ROOT)}:${tmdbId(key)}"
        /**
         * A non-numeric id throws on toLong, and 0 or a 13-digit id fails the range check.
         */
        private fun tmdbId(key: MediaKey) = key.contentId.toLong().also {
            require(it in 1..999_999_999_999L)
        }
        private fun validCountry(value: String) { require(value.matches(Regex("[A-Z]{2}"))) }
        fun allowedLink(value: String) = runCatching {
            val uri = URI(value)
            uri.scheme == "https" && uri.host == "www.themoviedb.org" &&
                uri.port == -1 && uri.rawUserInfo == null
        }.getOrDefault(false)
        /**
         * Any https host is accepted for images, but embedded user info is not.
         */
        fun allowedImage(value: String) = runCatching {
            val uri = URI(value)
            uri.scheme == "https" && uri.host.isNullOrBlank().not() && uri.rawUserInfo == null
        }.getOrDefault(false)
        /**
         * Unlike the other checks, offer links may also be plain http.
         */
        fun allowedOfferLink(value: String) = runCatching {
            val uri = URI(value)
            (uri.scheme == "https" || uri.scheme == "http") &&
                uri.host.isNullOrBlank().not() && uri.rawUserInfo == null
        }.getOrDefault(false)
        /**
         * Logos must come from image.tmdb.org over https on the default port.
         */
        private fun allowedLogo(value: String) = runCatching {
            val uri = URI(value)
            uri.scheme == "https" && uri.host == "image.tmdb.org" &&
                uri.port == -1 && uri.rawUserInfo == null
        }.getOrDefault(false)
    }
}

/*
 * Turns raw article API JSON into ArticlePage and Article values and rejects anything outside a
 * strict contract. Both entry points run inside envelope, which checks size, locale, apiVersion
 * and meta.stale, then passes the data object to a decoding lambda and pairs its result with that
 * flag in Decoded. The article, localized, string and number helpers signal every violation by
 * throwing, and only envelope's catch turns those throws into CatalogContractException.
 */
package com.example.hitv.data.articles

import com.example.hitv.data.catalog.CatalogContractException
import com.example.hitv.data.catalog.MetadataLocale
import com.example.hitv.data.discovery.Decoded
import com.example.hitv.model.MediaKey
import com.example.hitv.model.MediaType
import com.example.hitv.model.catalog.LocalizationProvenance
import com.example.hitv.model.catalog.LocalizedText
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

class ArticleJson {
    internal fun page(raw: String, locale: String, page: Int): Decoded<ArticlePage> = envelope(raw, locale) { data ->
        val pagination = data.getAsJsonObject("pagination")
        require(page in 1..1_000_000 && number(pagination, "page") == page.toLong())
        val size = number(pagination, "pageSize")
        require(size in 1..100)
        val total = number(pagination, "totalItems")
        require(total in 0..Int.MAX_VALUE.toLong())
        val nextElement = pagination.get("nextPage")
        // A missing nextPage key makes get return null and fails here; only an explicit JSON null
        // means there is no next page.
        val nextPage = if (nextElement.isJsonNull) {
            null
        } else {
            number(pagination, "nextPage").also { require(it in 1..1_000_000) }.toInt()
        }
        // Example: page 2, size 20, total 45 gives 40 < 45, so nextPage must be 3; on page 3, 60 ≥
        // 45 requires null.
        require(nextPage == if (page * size < total) page + 1 else null)
        // Ceiling division: total 45 with size 20 needs totalPages 3, and total 0 needs 0.
        require(number(pagination, "totalPages") == (total + size - 1) / size)
        val items = data.getAsJsonArray("items").map { article(it.asJsonObject, locale, body = false) }
        require(items.size <= size && items.size <= total)
        require(items.map(Article::slug).distinct().size == items.size)
        ArticlePage(items = items, page = page, nextPage = nextPage, total = total.toInt())
    }

    /**
     * The requested slug is checked first, and the decoded article must carry exactly that slug.
     */
    internal fun detail(raw: String, locale: String, slug: String): Decoded<Article> = envelope(raw, locale) { data ->
        require(ArticleIdentity.valid(slug))
        val article = article(data.getAsJsonObject("article"), locale, body = true)
        require(article.slug == slug)
        article
    }

    // Any malformed or out-of-contract payload is reported as a contract violation.
    private fun <T> envelope(raw: String, locale: String, decode: (JsonObject) -> T): Decoded<T> = try {
        // The limit counts UTF-8 bytes, so non-ASCII text reaches it with fewer characters.
        require(raw.toByteArray(Charsets.UTF_8).size <= MAX_BYTES)
        // The locale must already be in the form MetadataLocale.resolve returns, and data.locale
        // must then match it exactly.
        require(MetadataLocale.resolve(locale) == locale)
        val root = JsonParser.parseString(raw).asJsonObject
        require(number(root, "apiVersion") == 1L)
        val data = root.getAsJsonObject("data")
        require(string(data, "locale", 5) == locale)
        val staleElement = root.getAsJsonObject("meta").get("stale")
        // stale must be a real JSON boolean; a string such as "true" is rejected.
        require(staleElement.isJsonPrimitive && staleElement.asJsonPrimitive.isBoolean)
        Decoded(decode(data), staleElement.asBoolean)
    } catch (e: Exception) {
        throw CatalogContractException()
    }

    private fun article(value: JsonObject, locale: String, body: Boolean): Article {
        val slug = string(value, "slug", 120)
        require(ArticleIdentity.valid(slug))
        // status may be absent, but if present it must be the string published.
        if (value.get("status") != null) {
            require(string(value, "status", 16) == "published")
        }
        val fieldLanguage = if (value.get("language") == null) {
            null
        } else {
            string(value, "language", 5).also { require(MetadataLocale.resolve(it) == it) }
        }
        val category = if (value.get("category") == null) {
            "editorial"
        } else {
            string(value, "category", 32)
        }
        require(category in setOf("editorial", "guides", "app-updates", "movies", "series", "anime", "coming-soon", "in-cinemas"))
        val image = value.get("image")?.takeUnless(JsonElement::isJsonNull)?.asJsonObject
        // Unlike most fields, a bad image only drops the poster: a non-tmdb source or a path such
        // as /a/b.jpg yields null, while /abc.jpg passes.
        val poster = image?.let { obj ->
            if (obj.get("source")?.asString != "tmdb") {
                null
            } else {
                obj.get("path")?.asString?.takeIf { it.matches(Regex("/[A-Za-z0-9_-]{1,80}\\.(jpg|png)")) }
            }
        }
        val featuredNode = value.get("featuredImage")?.takeUnless(JsonElement::isJsonNull)?.asJsonObject
        // The alt text may be null or blank, giving null, but credit must be a non-blank string.
        val featured = featuredNode?.let { obj ->
            val key = string(obj, "key", 32)
            require(key in setOf("reading-room", "discovery", "offline-notes"))
            val alt = obj.get("alt")
                ?.takeUnless(JsonElement::isJsonNull)
                ?.let { localized(it.asJsonObject, locale, 240, optional = true) }
            ArticleFeaturedImage(
                key = key,
                alt = alt,
                credit = string(obj, "credit", 500),
            )
        }
        val title = requireNotNull(localized(value.getAsJsonObject("title"), locale, 500))
        require(fieldLanguage == null || title.resolvedLocale == fieldLanguage)
        val excerpt = localized(value.getAsJsonObject("excerpt"), locale, 4000, optional = true)
        val author = string(value, "author", 200)
        val published = number(value, "publishedAt")
        require(published in 0..253_402_300_799)
        // Body text is required, up to 120,000 characters, only when decoding a detail; pages
        // leave it null.
        val bodyText = if (body) localized(value.getAsJsonObject("body"), locale, 120_000) else null
        // A missing or null attribution gives null, and a blank one is accepted but also mapped to
        // null.
        val attribution = if (value.get("attribution")?.isJsonNull != false) {
            null
        } else {
            string(value, "attribution", 1_000, allowBlank = true).takeIf(String::isNotBlank)
        }
        // subject is lenient: an unknown mediaType or a tmdbId outside 1 to 999,999,999,999 yields
        // null rather than a failure.
        val subject = value.get("subject")
            ?.takeUnless(JsonElement::isJsonNull)
            ?.asJsonObject
            ?.let { obj ->
                val type = when (obj.get("mediaType")?.asString) {
                    "movie" -> MediaType.MOVIE
                    "tv" -> MediaType.TV
                    else -> null
                }
                val id = obj.get("tmdbId")
                    ?.asLong
                    ?.takeIf { it in 1..<1_000_000_000_000L }
                if (type == null || id == null) {
                    null
                } else {
                    MediaKey(type, id.toString())
                }
            }
        return Article(
            slug = slug,
            title = title,
            excerpt = excerpt,
            author = author,
            publishedAt = published,
            body = bodyText,
            category = category,
            featuredImage = featured,
            attribution = attribution,
            tmdbPosterPath = poster,
            subject = subject,
        )
    }

    /**
     * The wrapper must echo the requested locale and name a resolved locale in resolved form;
     * valueOf throws for unknown provenance names. With optional set, blank text returns null.
     */
    private fun localized(value: JsonObject, locale: String, limit: Int, optional: Boolean = false): LocalizedText? {
        require(string(value, "requestedLocale", 5) == locale)
        val resolved = string(value, "resolvedLocale", 5)
        require(MetadataLocale.resolve(resolved) == resolved)
        val provenance = LocalizationProvenance.valueOf(string(value, "provenance", 32))
        require(provenance in setOf(LocalizationProvenance.REQUESTED_LOCALE, LocalizationProvenance.FALLBACK_LOCALE))
        val text = string(value, "text", limit, optional)
        if (optional && text.isBlank()) {
            return null
        }
        return LocalizedText(text = text, requestedLocale = locale, resolvedLocale = resolved, provenance = provenance)
    }

    /**
     * Only JSON strings pass, so a number, a null or a missing key fails; the limit counts UTF-16
     * chars.
     */
    private fun string(obj: JsonObject, key: String, limit: Int, allowBlank: Boolean = false): String {
        val value = obj.get(key)
        require(value.isJsonPrimitive && value.asJsonPrimitive.isString)
        val text = value.asString
        require(text.length <= limit && (allowBlank || text.isNotBlank()))
        return text
    }

    /**
     * Accepts only plain non-negative integers of 1 to 15 digits, checked on Gson's text form, so
     * -1, 1.0 and 1e3 all fail and the value always fits a Long.
     */
    private fun number(obj: JsonObject, key: String): Long {
        val value = obj.get(key)
        require(
            value.isJsonPrimitive && value.asJsonPrimitive.isNumber &&
                value.asString.matches(Regex("[0-9]{1,15}"))
        )
        return value.asLong
    }

    companion object {
        /**
         * Upper bound of 1,048,576 UTF-8 bytes applied by envelope before parsing.
         */
        const val MAX_BYTES = 1_048_576
    }
}

/*
 * Converts raw home-catalog JSON into a CatalogSnapshot plus a stale flag, and converts a
 * CatalogTitle back into a JSON object. decode checks the envelope, then passes each title to
 * title(). title() uses localized() for every translated text and the private accessors for
 * optional fields. Any failure inside decode, from a missing key to a wrong type, surfaces as a
 * single CatalogContractException.
 */
package com.example.hitv.data.catalog

import com.example.hitv.model.MediaType
import com.example.hitv.model.catalog.CatalogDate
import com.example.hitv.model.catalog.CatalogGenre
import com.example.hitv.model.catalog.CatalogImageReference
import com.example.hitv.model.catalog.CatalogRating
import com.example.hitv.model.catalog.CatalogSnapshot
import com.example.hitv.model.catalog.CatalogTitle
import com.example.hitv.model.catalog.LocalizationProvenance
import com.example.hitv.model.catalog.LocalizedText
import com.example.hitv.model.catalog.MovieCatalogDetails
import com.example.hitv.model.catalog.TvCatalogDetails
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

class CatalogJson {
    /**
     * For example, apiVersion 2, a data.locale that differs from requestedLocale, or a missing
     * meta object all end in the same exception.
     */
    @Throws(CatalogContractException::class)
    fun decode(raw: String, requestedLocale: String): DecodedHome {
        try {
            val root = JsonParser.parseString(raw).asJsonObject
            require(root["apiVersion"].asInt == 1)
            val data = root.obj("data")
            require(data.text("locale") == requestedLocale)
            // Every title must decode; one bad entry rejects the whole response rather than being
            // skipped.
            val titles = data.getAsJsonArray("titles").map {
                title(it.asJsonObject, requestedLocale)
            }
            return DecodedHome(
                CatalogSnapshot(requestedLocale, titles),
                root.obj("meta")["stale"].asBoolean
            )
        } catch (_: Exception) {
            // Only Exception subclasses are caught, so Errors such as OutOfMemoryError still
            // propagate.
            throw CatalogContractException()
        }
    }

    /**
     * When called outside decode, failures here escape as raw exceptions such as
     * IllegalArgumentException, IllegalStateException or NullPointerException, not as the contract
     * exception.
     */
    fun title(item: JsonObject, requestedLocale: String): CatalogTitle {
        val mediaType = when (item.text("mediaType")) {
            "movie" -> MediaType.MOVIE
            "tv" -> MediaType.TV
            else -> error("Unsupported media type")
        }
        val details = item.optionalObj("details")
        // Accepts a positive id of up to 18 digits with no leading zero, so toLong cannot
        // overflow: "550" gives 550, while "0" and "0550" are rejected.
        val id = item["tmdbId"].asString.also {
            require(Regex("[1-9][0-9]{0,17}").matches(it))
        }.toLong()
        // originalTitle and originalLanguage must be present and non-blank; overview, images,
        // rating, dates and details may be absent or JSON null.
        return CatalogTitle(
            tmdbId = id,
            mediaType = mediaType,
            title = localized(item.obj("title"), requestedLocale),
            originalTitle = item.text("originalTitle")!!,
            originalLanguage = item.text("originalLanguage")!!,
            overview = item.optionalObj("overview")?.let { localized(it, requestedLocale) },
            poster = item.text("posterPath")?.let { CatalogImageReference(it) },
            backdrop = item.text("backdropPath")?.let { CatalogImageReference(it) },
            rating = item.optionalObj("rating")?.let {
                // Each rating field may be missing or JSON null on its own, leaving only that
                // value null.
                CatalogRating(
                    average = it["average"]?.takeUnless(JsonElement::isJsonNull)?.asDouble,
                    voteCount = it["voteCount"]?.takeUnless(JsonElement::isJsonNull)?.asLong
                )
            },
            genres = item.getAsJsonArray("genres")?.map {
                // Genres take the title's media type because each JSON genre carries only id and
                // name; a missing genres key gives an empty list.
                it.asJsonObject.let { genre ->
                    CatalogGenre(genre["id"].asInt, mediaType, localized(genre.obj("name"), requestedLocale))
                }
            }.orEmpty(),
            releaseDate = item.text("releaseDate")?.let(::CatalogDate),
            firstAirDate = item.text("firstAirDate")?.let(::CatalogDate),
            details = if (details == null) null else when (mediaType) {
                MediaType.MOVIE -> MovieCatalogDetails(details.integer("runtimeMinutes"))
                MediaType.TV -> TvCatalogDetails(
                    details.integer("seasonCount"),
                    details.integer("episodeCount")
                )
            }
        )
    }

    /**
     * Writes the same keys title() reads, with mediaType as the lowercase enum name, so MOVIE
     * becomes "movie". Nested values such as title, overview and rating are serialized by Gson
     * from their own fields.
     */
    fun encodeTitle(title: CatalogTitle): JsonObject =
        Gson().toJsonTree(
            mapOf(
                "tmdbId" to title.tmdbId,
                "mediaType" to title.mediaType.name.lowercase(),
                "title" to title.title,
                "originalTitle" to title.originalTitle,
                "originalLanguage" to title.originalLanguage,
                "overview" to title.overview,
                "posterPath" to title.poster?.path,
                "backdropPath" to title.backdrop?.path,
                "rating" to title.rating,
                "genres" to title.genres.map { mapOf("id" to it.id, "name" to it.name) },
                "releaseDate" to title.releaseDate?.iso8601,
                "firstAirDate" to title.firstAirDate?.iso8601,
                "details" to when (val details = title.details) {
                    is MovieCatalogDetails -> mapOf("runtimeMinutes" to details.runtimeMinutes)
                    is TvCatalogDetails -> mapOf(
                        "seasonCount" to details.seasonCount,
                        "episodeCount" to details.episodeCount
                    )
                    null -> null
                }
            )
        ).asJsonObject

    /**
     * The nested requestedLocale must match the caller's locale and text must be non-blank.
     * resolvedLocale is optional. provenance must match a LocalizationProvenance constant name
     * exactly, or valueOf throws.
     */
    private fun localized(value: JsonObject, locale: String): LocalizedText {
        require(value.text("requestedLocale") == locale)
        return LocalizedText(
            text = value.text("text")!!,
            requestedLocale = locale,
            resolvedLocale = value.text("resolvedLocale"),
            provenance = LocalizationProvenance.valueOf(value.text("provenance")!!)
        )
    }

    /**
     * Returns null for a missing key, so the caller fails on first use of the result.
     */
    private fun JsonObject.obj(name: String) = getAsJsonObject(name)
    private fun JsonObject.optionalObj(name: String) =
        get(name)?.takeUnless { it.isJsonNull }?.asJsonObject

    /**
     * Treats a missing key, JSON null and a blank string alike as null, so required fields also
     * reject whitespace-only values.
     */
    private fun JsonObject.text(name: String) =
        get(name)?.takeUnless { it.isJsonNull }?.asString?.takeUnless(String::isBlank)

    /**
     * Returns null for a missing key or JSON null; a non-numeric value throws.
     */
    private fun JsonObject.integer(name: String) =
        get(name)?.takeUnless { it.isJsonNull }?.asInt
}

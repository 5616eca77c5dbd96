/*
 * Decodes backend discovery responses into models and checks them against what the caller asked
 * for. Each public method passes its payload to envelope, which parses the root, checks the API
 * version and locale, runs the method's decode lambda on the data object and reads the stale flag
 * and source from meta. Title objects are handed to CatalogJson. Any exception raised on the way,
 * including a failed require, leaves as CatalogContractException, so a response is either accepted
 * whole or rejected.
 */
package com.example.hitv.data.discovery

import com.example.hitv.data.catalog.CatalogContractException
import com.example.hitv.data.catalog.CatalogJson
import com.example.hitv.model.MediaKey
import com.example.hitv.model.MediaType
import com.example.hitv.model.catalog.CatalogGenre
import com.example.hitv.model.catalog.CatalogTitle
import com.example.hitv.model.catalog.LocalizationProvenance
import com.example.hitv.model.catalog.LocalizedText
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.Locale

class DiscoveryJson(private val titles: CatalogJson = CatalogJson()) {
    fun home(raw: String, locale: String): Decoded<DiscoveryHome> = envelope(raw, locale) { data ->
        val decoded = data.getAsJsonArray("titles").map { titles.title(it.asJsonObject, locale) }
            .distinctBy(CatalogTitle::key)
        // Sections reference titles as "<mediaType>:<tmdbId>".
        val byLegacyKey = decoded.associateBy { "${it.mediaType.wire()}:${it.tmdbId}" }
        // The first decoded title becomes the featured hero; it is null when the titles array is
        // empty.
        val first = decoded.firstOrNull()
        // Every title is shown at most once across the hero and all sections.
        val consumed = mutableSetOf<MediaKey>().apply { first?.key?.let(::add) }
        // A missing sections array gives null here, so the elvis branch below builds one POPULAR
        // section per media type from the titles not yet used.
        val sections = data.getAsJsonArray("sections")
        val parsed = sections?.mapNotNull { element ->
            val section = element.asJsonObject
            val type = section.text("mediaType").mediaType()
            // A section whose category is unknown or not offered for its media type is dropped
            // quietly, while an invalid media type rejects the whole response.
            val category = Category.fromWire(section.text("category")) ?: return@mapNotNull null
            if (category !in Category.forType(type)) return@mapNotNull null
            DiscoverySection(
                id = section.text("id")!!,
                mediaType = type,
                category = category,
                titles = section.getAsJsonArray("keys").mapNotNull { key ->
                    val title = byLegacyKey[key.asString]
                        ?: throw IllegalStateException("Unknown section identity")
                    // A key that matches no decoded title, or a title of the other media type,
                    // rejects the response; a title already used earlier is skipped.
                    require(title.mediaType == type)
                    if (consumed.add(title.key)) title else null
                },
            )
        } ?: MediaType.entries.map { type ->
            DiscoverySection(type.wire(), type, Category.POPULAR, decoded.filter { it.mediaType == type && consumed.add(it.key) })
        }
        // Titles placed nowhere yet go into per-type extra sections. Example: titles movie:1, tv:2
        // and movie:3, with one section listing movie:1 and movie:3, give featured movie:1, that
        // section with movie:3 only, and extra_tv holding tv:2.
        val leftovers = decoded.filter { consumed.add(it.key) }
        val fallback = MediaType.entries.map { type ->
            DiscoverySection("extra_${type.wire()}", type, Category.POPULAR, leftovers.filter { it.mediaType == type })
        }
        // Empty sections are removed, and for a repeated id the first section wins, so parsed
        // sections take precedence over the extras.
        DiscoveryHome(first, (parsed + fallback).filter { it.titles.isNotEmpty() }.distinctBy(DiscoverySection::id))
    }

    fun page(raw: String, query: CatalogQuery, page: Int): Decoded<TitlePage> = envelope(raw, query.locale) { data ->
        val pagination = data.getAsJsonObject("pagination")
        // The page must echo the requested number, and nextPage, when present, must be exactly one
        // more; a null nextPage marks the last page.
        require(pagination.get("page").asInt == page)
        val next = pagination.integer("nextPage")
        require(next == null || next == page + 1)
        val totalItems = pagination.get("totalItems").asInt
        require(totalItems >= 0)
        val pageSize = pagination.get("pageSize").asInt
        // pageSize is only checked here; TitlePage does not keep it.
        require(pageSize in 1..100)
        val items = data.getAsJsonArray("items").map { titles.title(it.asJsonObject, query.locale) }
            .distinctBy(CatalogTitle::key)
        // With a type filter, a single item of another media type rejects the page.
        query.type?.let { type -> require(items.all { it.mediaType == type }) }
        // totalItemsExact counts as true when the field is absent.
        TitlePage(items, page, next, totalItems, pagination.get("totalItemsExact")?.asBoolean ?: true)
    }

    fun details(raw: String, key: MediaKey, locale: String): Decoded<TitleDetails> = envelope(raw, locale) { data ->
        val title = titles.title(data.getAsJsonObject("title"), locale)
        require(title.key == key)
        val cast = data.getAsJsonArray("cast").map { element ->
            val member = element.asJsonObject
            val id = member.get("id").asLong
            require(id > 0L)
            CastMember(id, member.text("name")!!, member.text("character"), member.text("profilePath").image())
        }.distinctBy(CastMember::id)
        val trailers = data.getAsJsonArray("trailers").mapNotNull { element ->
            val trailer = element.asJsonObject
            val url = trailer.text("url")
            // A trailer without a url, or whose url TrailerLinks.allowed refuses, is dropped
            // rather than failing the response.
            if (url == null || !TrailerLinks.allowed(url)) null else Trailer(trailer.text("name"), url)
        }.distinctBy(Trailer::url)
        // For a repeated season number the first entry is kept, then seasons are ordered by
        // number; season 0 is accepted. Only TV titles may have seasons.
        val seasons = data.getAsJsonArray("seasons").map { element ->
            val season = element.asJsonObject
            val number = season.get("seasonNumber").asInt
            require(number >= 0)
            SeasonSummary(number, season.text("name"), season.integer("episodeCount")?.also { require(it >= 0) }, season.text("posterPath").image())
        }.distinctBy(SeasonSummary::number).sortedBy(SeasonSummary::number)
        require(title.mediaType == MediaType.TV || seasons.isEmpty())
        TitleDetails(title, cast, trailers, seasons, data.getAsJsonObject("playback").get("available").asBoolean)
    }

    fun season(raw: String, key: MediaKey, number: Int, locale: String): Decoded<SeasonEpisodes> = envelope(raw, locale) { data ->
        require(key.mediaType == MediaType.TV && data.text("mediaType").mediaType() == MediaType.TV)
        // The numeric tmdbId is compared as text with key.contentId, so 1399 matches "1399" but
        // not "01399".
        require(
            data.get("tmdbId").asLong.toString() == key.contentId &&
                data.get("seasonNumber").asInt == number,
        )
        // Episode numbers start at 1; for a repeated number the first episode is kept, then the
        // list is sorted.
        SeasonEpisodes(key, number, data.getAsJsonArray("episodes").map { element ->
            val episode = element.asJsonObject
            val id = episode.get("id").asLong
            require(id > 0L)
            val episodeNumber = episode.get("episodeNumber").asInt
            require(episodeNumber > 0)
            Episode(id, episodeNumber, episode.text("name"), episode.text("overview"), episode.text("stillPath").image(), episode.integer("runtimeMinutes")?.also { require(it >= 0) })
        }.distinctBy(Episode::number).sortedBy(Episode::number))
    }

    fun genres(raw: String, locale: String): Decoded<GenreList> = envelope(raw, locale) { data ->
        val genres = data.getAsJsonArray("items").map { element ->
            val item = element.asJsonObject
            val name = item.getAsJsonObject("name")
            // Each name must be resolved for the requested locale, and an unknown provenance makes
            // valueOf throw and rejects the list; genres repeating a media type and id keep the
            // first.
            require(name.text("requestedLocale") == locale)
            CatalogGenre(
                item.get("id").asInt,
                item.text("mediaType").mediaType(),
                LocalizedText(
                    name.text("text")!!,
                    locale,
                    name.text("resolvedLocale"),
                    LocalizationProvenance.valueOf(name.text("provenance")!!),
                ),
            )
        }.distinctBy { it.mediaType to it.id }
        GenreList(genres)
    }

    private fun <T> envelope(raw: String, locale: String, decode: (JsonObject) -> T): Decoded<T> = try {
        val root = JsonParser.parseString(raw).asJsonObject
        require(root.get("apiVersion").asInt == 1)
        val data = root.getAsJsonObject("data")
        // The payload locale must equal the requested one; a missing or blank value never matches
        // because text returns null for it.
        require(data.text("locale") == locale)
        Decoded(
            decode(data),
            root.getAsJsonObject("meta").get("stale").asBoolean,
            // A missing or unrecognised source is reported as UNKNOWN.
            runCatching {
                // The match ignores case, and uppercasing with Locale.ROOT keeps the device locale
                // from changing the result.
                MetadataSource.valueOf(root.getAsJsonObject("meta").text("source")!!.uppercase(Locale.ROOT))
            }.getOrDefault(MetadataSource.UNKNOWN),
        )
    } catch (e: Exception) {
        // A failed require, a !! on a missing field or a Gson cast error all end up as this one
        // exception type.
        throw CatalogContractException()
    }

    /**
     * Maps the wire name to MediaType; null or any other value throws, which envelope turns into a
     * contract exception.
     */
    private fun String?.mediaType(): MediaType = when (this) {
        "movie" -> MediaType.MOVIE
        "tv" -> MediaType.TV
        else -> throw IllegalStateException("Invalid media type")
    }
    /**
     * Accepts only a single-segment path that starts with a slash and ends in lowercase jpg, png
     * or webp, such as /a_b-1.jpg; anything else, such as /x/y.jpg, becomes null instead of
     * failing.
     */
    private fun String?.image(): String? = this?.takeIf { it.matches(Regex("/[A-Za-z0-9_-]+\\.(jpg|png|webp)")) }
}

/**
 * Returns null for a missing key, JSON null or a blank string; a number comes back as its text,
 * and an object or array throws.
 */
internal fun JsonObject.text(key: String): String? = get(key)
    ?.takeIf { !it.isJsonNull }
    ?.asString
    ?.takeIf(String::isNotBlank)

/**
 * Returns null for a missing key or JSON null; a non-numeric value throws.
 */
internal fun JsonObject.integer(key: String): Int? = get(key)
    ?.takeIf { !it.isJsonNull }
    ?.asInt

internal fun MediaType.wire(): String = when (this) {
    MediaType.MOVIE -> "movie"
    MediaType.TV -> "tv"
}

/*
 * Maps a language tag such as fr-CA to a metadata locale (fr-FR) by its language alone;
 * unsupported languages give en-US.
 */
package com.example.hitv.data.catalog

import java.util.Locale

object MetadataLocale {
    private val supported = mapOf("en" to "en-US", "ar" to "ar-SA", "fr" to "fr-FR", "es" to "es-ES", "pt" to "pt-BR", "hi" to "hi-IN", "ko" to "ko-KR", "zh" to "zh-CN")
    fun resolve(languageTag: String): String = supported[Locale.forLanguageTag(languageTag).language] ?: "en-US"
}

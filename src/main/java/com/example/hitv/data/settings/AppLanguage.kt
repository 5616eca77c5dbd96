/*
 * Lists the supported UI languages with a language tag and a display name in that language.
 * SYSTEM's empty tag means following the device locale.
 */
package com.example.hitv.data.settings

enum class AppLanguage(val tag: String, val nativeName: String) {
    SYSTEM("", ""),
    ENGLISH("en", "English"),
    ARABIC("ar", "العربية"),
    FRENCH("fr", "Français"),
    SPANISH("es", "Español"),
    PORTUGUESE("pt", "Português"),
    HINDI("hi", "हिन्दी"),
    KOREAN("ko", "한국어"),
    CHINESE("zh-CN", "简体中文"),
    ;

    companion object {
        // Exact tag match first, then a match on the primary language subtag.
        fun fromTag(tag: String?): AppLanguage =
            entries.firstOrNull { it.tag == tag }
                ?: entries.firstOrNull {
                    // This guard stops an empty primary subtag from matching SYSTEM. So "en-US"
                    // gives ENGLISH, while an unlisted tag such as "de", or null, falls through to
                    // SYSTEM.
                    tag?.isNotEmpty() == true && it.tag.isNotEmpty() &&
                        it.tag.substringBefore('-') == tag.substringBefore('-')
                }
                ?: SYSTEM
    }
}

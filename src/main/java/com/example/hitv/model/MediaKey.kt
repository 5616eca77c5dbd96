/*
 * Identifies content by media type plus content ID; stableId joins them, e.g. MOVIE:550.
 */
package com.example.hitv.model

data class MediaKey(
    val mediaType: MediaType,
    val contentId: String,
) {
    val stableId: String get() = "$mediaType:$contentId"
}

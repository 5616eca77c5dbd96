/*
 * Holds a video's URI with the title and credit shown for it.
 */
package com.example.hitv.data.embed

data class OwnedEmbedVideo(val uri: String, val title: String, val credit: String)

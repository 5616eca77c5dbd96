/*
 * Maps a list index to the content type of the media type stored at that position.
 */
package com.example.hitv.ui.discovery

import com.example.hitv.model.MediaType

internal class SearchItemContentType(
    private val contentType: (MediaType) -> Any?,
    private val items: List<MediaType>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

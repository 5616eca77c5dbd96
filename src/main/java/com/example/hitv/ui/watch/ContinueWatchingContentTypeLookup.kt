package com.example.hitv.ui.watch

// Maps a list index to the content type of the item at that index.
class ContinueWatchingContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items throws. The content type receives the raw item, which may be null.
     */
    override fun invoke(index: Int) = contentType(items[index])
}

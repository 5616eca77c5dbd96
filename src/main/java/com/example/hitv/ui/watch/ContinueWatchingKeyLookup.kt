package com.example.hitv.ui.watch

// Maps a list index to the key of the item at that index.
class ContinueWatchingKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items throws. The key receives the raw item, which may be null.
     */
    override fun invoke(index: Int) = key(items[index])
}

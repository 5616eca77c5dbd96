/*
 * Maps a lazy-list index to its key by applying key to that item.
 */
package com.example.hitv.ui.watch

private class WatchHistoryItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

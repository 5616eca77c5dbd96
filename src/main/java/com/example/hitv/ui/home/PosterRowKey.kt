/*
 * Maps a list index to the key of the title at that index.
 */
package com.example.hitv.ui.home

internal class PosterRowKey(
    private val key: (HomeTitle) -> Any,
    private val items: List<HomeTitle>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

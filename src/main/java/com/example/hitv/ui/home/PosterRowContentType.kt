/*
 * Turns a per-title content-type lambda into a lookup by index over a fixed list.
 */
package com.example.hitv.ui.home

internal class PosterRowContentType(
    private val contentType: (HomeTitle) -> Any?,
    private val items: List<HomeTitle>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

/*
 * Maps a feed index to the key that the given function assigns to the article there.
 */
package com.example.hitv.ui.articles

import com.example.hitv.data.articles.Article

internal class FeedItemKey(
    private val key: (Article) -> Any,
    private val items: List<Article>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

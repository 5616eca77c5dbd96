package com.example.hitv.ui.articles

import com.example.hitv.data.articles.Article

/** Default content type for feed items: none. */
internal object FeedItemDefaultContentType : (Article) -> Any? {
    /**
     * Returns null for every article, so all items share one content type.
     */
    override fun invoke(item: Article): Any? = null
}

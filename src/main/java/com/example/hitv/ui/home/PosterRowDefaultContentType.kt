package com.example.hitv.ui.home

/**
 * Content-type function that returns null for every item, whatever it is.
 */
internal object PosterRowDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}

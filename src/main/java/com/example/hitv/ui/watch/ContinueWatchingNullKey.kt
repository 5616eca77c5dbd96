package com.example.hitv.ui.watch

// Default content type for list items: always null.
object ContinueWatchingNullKey : (Any?) -> Any? {
    /**
     * Every item gets the same null content type, so none is told apart.
     */
    override fun invoke(item: Any?): Any? = null
}

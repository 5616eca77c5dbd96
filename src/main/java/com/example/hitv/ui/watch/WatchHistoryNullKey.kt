/*
 * A function that ignores its argument and always returns null.
 */
package com.example.hitv.ui.watch

 object WatchHistoryNullKey : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? {
        return null
    }
}

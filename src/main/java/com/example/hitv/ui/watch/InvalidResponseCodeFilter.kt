/*
 * Matches only Media3 HTTP invalid-response-code errors; null and any other value yield false.
 */
package com.example.hitv.ui.watch

import androidx.media3.datasource.HttpDataSource

object InvalidResponseCodeFilter : (Any?) -> Boolean {
    override fun invoke(error: Any?): Boolean =
        error is HttpDataSource.InvalidResponseCodeException
}

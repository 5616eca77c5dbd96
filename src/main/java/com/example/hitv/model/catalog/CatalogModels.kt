/*
 * Copies a collection into a list that callers cannot modify and that later changes to the source
 * do not reach.
 */
package com.example.hitv.model.catalog

import java.util.ArrayList
import java.util.Collections

internal fun <T> immutableSnapshot(items: Collection<T>): List<T> =
    Collections.unmodifiableList(ArrayList(items))

/*
 * Supplies the home catalog for a locale as a stream of load states.
 */
package com.example.hitv.data.catalog

import kotlinx.coroutines.flow.Flow

interface CatalogRepository {
    fun home(locale: String): Flow<CatalogLoad>
}

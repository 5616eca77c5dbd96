/*
 * An IOException that carries the HTTP status of a failed backend call.
 */
package com.example.hitv.data.catalog

import java.io.IOException

class BackendHttpException(
    val status: Int,
) : IOException("Catalog service unavailable")

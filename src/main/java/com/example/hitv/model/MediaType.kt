/*
 * Lists the two media kinds that keys, genres, dates and details are checked against.
 */
package com.example.hitv.model

enum class MediaType { MOVIE, TV }

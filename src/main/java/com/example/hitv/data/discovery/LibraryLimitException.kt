/*
 * Thrown when adding a title to a library already at its size limit.
 */
package com.example.hitv.data.discovery

class LibraryLimitException : Exception()

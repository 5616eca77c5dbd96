/*
 * Marks a missing backend configuration; it has no message.
 */
package com.example.hitv.data.catalog

class BackendNotConfigured : Exception()

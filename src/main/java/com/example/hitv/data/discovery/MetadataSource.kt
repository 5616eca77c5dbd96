/*
 * Labels where metadata came from; UNKNOWN is the default in ResourceState.
 */
package com.example.hitv.data.discovery

enum class MetadataSource { UNKNOWN, TMDB_LIVE, TMDB_CACHE, SAVED_CATALOG, OFFLINE_CACHE }

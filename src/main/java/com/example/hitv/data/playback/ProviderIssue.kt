package com.example.hitv.data.playback

enum class ProviderIssue { DENIED, NETWORK, EXPIRED, UNAVAILABLE, INVALID_RESPONSE }

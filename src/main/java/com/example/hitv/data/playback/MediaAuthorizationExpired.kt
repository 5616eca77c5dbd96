package com.example.hitv.data.playback

import java.io.IOException

/**
 * Signals that playback authorization has expired.
 */
class MediaAuthorizationExpired : IOException("Playback authorization expired")

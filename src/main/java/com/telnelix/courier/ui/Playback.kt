/*
 * Holds playback state; by default there is no media id, nothing is playing, and both times are
 * zero.
 */
package com.telnelix.courier.ui

data class Playback(
    val mediaId: String? = null,
    val playing: Boolean = false,
    val positionMs: Int = 0,
    val durationMs: Int = 0,
)

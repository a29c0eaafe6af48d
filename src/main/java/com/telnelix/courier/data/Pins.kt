/*
 * Holds the pinned messages and a flag for whether pinning is allowed.
 */
package com.telnelix.courier.data

import kotlinx.serialization.Serializable

/**
 * Absent fields decode to no pins and pinning off.
 */
@Serializable
data class Pins(
    val pins: List<PinnedMessage> = emptyList(),
    val canPin: Boolean = false,
)

package com.telnelix.courier.data

import kotlinx.serialization.Serializable

/**
 * One pinned message with when it was pinned.
 */
@Serializable
data class PinnedMessage(
    val message: Message,
    val pinnedAt: String,
)

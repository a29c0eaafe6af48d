/*
 * Serializable reaction with emoji, type and id, all required strings.
 */
package com.telnelix.courier.data

import kotlinx.serialization.Serializable

@Serializable
data class Reaction(
    val emoji: String,
    val type: String,
    val id: String,
)

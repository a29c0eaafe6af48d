/*
 * Serializable channel record; a missing topic decodes as null and a missing position as 0.
 */
package com.telnelix.courier.data

import kotlinx.serialization.Serializable

@Serializable
data class ServerChannel(
    val id: String,
    val name: String,
    val type: String,
    val topic: String? = null,
    val position: Int = 0
)

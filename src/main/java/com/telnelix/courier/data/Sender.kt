/*
 * Holds three required strings describing a sender, serializable through kotlinx.serialization.
 */
package com.telnelix.courier.data

import kotlinx.serialization.Serializable

@Serializable
data class Sender(
    val type: String,
    val id: String,
    val name: String
)

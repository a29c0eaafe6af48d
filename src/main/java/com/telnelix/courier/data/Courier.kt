package com.telnelix.courier.data

import kotlinx.serialization.Serializable

/**
 * The public directory view of a Courier user.
 */
@Serializable
data class Courier(
    val id: String,
    val username: String,
    val displayName: String,
    val verified: Boolean = false,
    // System inbox, e.g. support.
    val support: Boolean = false,
)

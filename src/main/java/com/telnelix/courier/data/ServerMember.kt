/*
 * Serializable member record holding an id, display name, role string and three boolean flags that
 * default to false.
 */
package com.telnelix.courier.data

import kotlinx.serialization.Serializable

@Serializable
data class ServerMember(
    val id: String,
    val displayName: String,
    val role: String,                     // ServerRole value
    val bot: Boolean = false,
    val verified: Boolean = false,
    val support: Boolean = false
)

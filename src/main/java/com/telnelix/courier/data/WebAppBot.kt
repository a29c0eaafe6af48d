/*
 * Serializable holder for a bot's string id, username and name, all required with no defaults.
 */
package com.telnelix.courier.data

import kotlinx.serialization.Serializable

@Serializable
data class WebAppBot(
    val id: String,
    val username: String,
    val name: String,
)

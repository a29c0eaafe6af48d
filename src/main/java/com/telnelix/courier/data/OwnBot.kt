/*
 * Holds one bot's serializable record: identity, text, commands and optional site details.
 */
package com.telnelix.courier.data

import kotlinx.serialization.Serializable

/**
 * Defaulted fields may be missing from decoded input and then take their defaults.
 */
@Serializable
data class OwnBot(
    val id: String,
    val username: String,
    val name: String,
    val about: String? = null,
    val commands: List<BotCommand> = emptyList(),
    val siteUrl: String? = null,
    val siteSyncedAt: String? = null,
    val siteError: String? = null,
)

package com.telnelix.courier.data

import kotlinx.serialization.Serializable

/**
 * Serializable profile of a bot: identity, texts, commands and menu button.
 */
@Serializable
data class BotProfile(
    val id: String,
    val username: String,
    val name: String,
    val description: String? = null,
    val about: String? = null,
    val commands: List<BotCommand> = emptyList(),
    val photoId: String? = null,
    val verified: Boolean = false,
    val menuButton: MenuButton? = null,
    val inlinePlaceholder: String? = null,
)

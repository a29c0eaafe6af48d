package com.telnelix.courier.data

import kotlinx.serialization.Serializable

/** A command a bot lists, without its leading "/". */
@Serializable
data class BotCommand(
    val command: String,
    val description: String = "",
)

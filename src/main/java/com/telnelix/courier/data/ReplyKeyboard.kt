package com.telnelix.courier.data

import kotlinx.serialization.Serializable

/** A bot's keyboard that stands in for the composer's own. */
@Serializable
data class ReplyKeyboard(
    val rows: List<List<ReplyButton>> = emptyList(),
    val oneTime: Boolean = false,
    val placeholder: String? = null,
)

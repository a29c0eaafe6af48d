package com.telnelix.courier.data

import kotlinx.serialization.Serializable

/** One result of an inline query. */
@Serializable
data class InlineResult(
    val id: String,
    val type: String,
    val title: String? = null,
    val description: String? = null,
    val thumbUrl: String? = null,
    val photoUrl: String? = null,
    val messageText: String? = null,
    val lat: Double? = null,
    val lng: Double? = null,
)

package com.telnelix.courier.data

import kotlinx.serialization.Serializable

/** A button under an inline result. */
@Serializable
data class InlineButton(
    val text: String,
    val url: String? = null,
    val data: String? = null,
    val webApp: String? = null,
    val switchInline: String? = null,
)

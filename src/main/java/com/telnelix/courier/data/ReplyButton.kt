package com.telnelix.courier.data

import kotlinx.serialization.Serializable

/** A key sends its text, or the user's location, or opens a web app. */
@Serializable
data class ReplyButton(
    val text: String,
    val location: Boolean = false,
    val webApp: String? = null,
)

/*
 * Serializable embed author with a required name and an optional url defaulting to null.
 */
package com.telnelix.courier.data

import kotlinx.serialization.Serializable

@Serializable
data class EmbedAuthor(
    val name: String,
    val url: String? = null
)

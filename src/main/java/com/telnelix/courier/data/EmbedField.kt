/*
 * Serializable name/value field; valueEntities may be null, and inline defaults to false.
 */
package com.telnelix.courier.data

import kotlinx.serialization.Serializable

@Serializable
data class EmbedField(
    val name: String,
    val value: String,
    val valueEntities: List<Entity>? = null,
    val inline: Boolean = false
)

package com.telnelix.courier.data

import kotlinx.serialization.Serializable

// All fields optional.
@Serializable
data class Embed(
    val title: String? = null,
    val url: String? = null,
    val description: String? = null,
    val descriptionEntities: List<Entity>? = null,
    val color: Int? = null,
    val author: EmbedAuthor? = null,
    val fields: List<EmbedField>? = null,
    val imageId: String? = null,
    val thumbnailId: String? = null,
    val footer: String? = null,
    val timestamp: String? = null,
)

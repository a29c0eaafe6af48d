package com.telnelix.courier.data

import kotlinx.serialization.Serializable

/**
 * A styled span of a text: bold, italic, underline, strikethrough, code, pre, blockquote,
 * spoiler or text_link (with [url]). Offsets and lengths count UTF-16 units.
 */
@Serializable
data class Entity(
    val type: String,
    val offset: Int,
    val length: Int,
    val url: String? = null,
)

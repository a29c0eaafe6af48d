/*
 * Serializable bundle of optional message extras; every field defaults to null or false, so
 * omitted keys decode without error.
 */
package com.telnelix.courier.data

import kotlinx.serialization.Serializable

@Serializable
data class Extras(
    val entities: List<Entity>? = null,
    val buttons: List<List<InlineButton>>? = null,
    val keyboard: ReplyKeyboard? = null,
    val removeKeyboard: Boolean = false,
    val embeds: List<Embed>? = null,
    val forwarded: Boolean = false,
    val viaBot: ViaBot? = null,
    val webAppData: String? = null
)

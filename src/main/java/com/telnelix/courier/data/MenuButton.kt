/*
 * Pairs a button's label text with a URL; both fields are required when deserialized.
 */
package com.telnelix.courier.data

import kotlinx.serialization.Serializable

@Serializable
data class MenuButton(val text: String, val url: String)

/*
 * Serializable pair of strings; decoding fails if either field is missing.
 */
package com.telnelix.courier.data

import kotlinx.serialization.Serializable

@Serializable
data class ViaBot(val id: String, val username: String)

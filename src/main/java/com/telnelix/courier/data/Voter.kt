/*
 * Serializable pair of strings; both fields are required when decoding.
 */
package com.telnelix.courier.data

import kotlinx.serialization.Serializable

@Serializable
data class Voter(val type: String, val id: String)

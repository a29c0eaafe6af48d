/*
 * Holds an invite's preview data as a serializable record.
 */
package com.telnelix.courier.data

import kotlinx.serialization.Serializable

/**
 * Absent optional fields decode to their null, zero or false defaults.
 */
@Serializable
data class InvitePreview(
    val code: String,
    val name: String,
    val description: String? = null,
    val memberCount: Int = 0,
    val joined: Boolean = false,
)

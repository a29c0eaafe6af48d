/*
 * Holds a contact's id, display name and three independent account flags.
 */
package com.telnelix.courier.data

import kotlinx.serialization.Serializable

/**
 * When decoding, absent flags take their false defaults.
 */
@Serializable
data class Contact(
    val id: String,
    val displayName: String,
    val verified: Boolean = false,
    // Support inbox.
    val support: Boolean = false,
    val bot: Boolean = false,
)

package com.telnelix.courier.data

import kotlinx.serialization.Serializable

/** A participant of a room. */
@Serializable
data class RoomMember(
    val id: String,
    val displayName: String,
    val verified: Boolean = false,
    val support: Boolean = false,
    val bot: Boolean = false,
    val photoId: String? = null,
    val keyId: String? = null,
    val publicKey: String? = null,
)

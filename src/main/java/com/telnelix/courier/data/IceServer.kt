package com.telnelix.courier.data

import kotlinx.serialization.Serializable

/** A STUN or TURN server; TURN ones carry credentials. */
@Serializable
data class IceServer(
    val urls: List<String>,
    val username: String? = null,
    val credential: String? = null,
)

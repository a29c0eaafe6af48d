package com.telnelix.courier.call

/** A party in the call, addressed by the server's [connId] for its socket. */
data class Participant(
    val connId: String,
    val id: String,
    val name: String,
    val isAdmin: Boolean,
    val verified: Boolean,
    val support: Boolean,
)

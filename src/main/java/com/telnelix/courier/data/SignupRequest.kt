package com.telnelix.courier.data

import kotlinx.serialization.Serializable

/** The answer to a sign-up: the token its status is polled with. */
@Serializable
data class SignupRequest(
    val requestToken: String,
)

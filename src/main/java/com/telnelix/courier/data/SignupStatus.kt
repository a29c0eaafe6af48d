package com.telnelix.courier.data

import kotlinx.serialization.Serializable

/**
 * PENDING, APPROVED or REJECTED; an approved request carries the session's token and courier.
 */
@Serializable
data class SignupStatus(
    val status: String,
    val token: String? = null,
    val courier: Courier? = null,
)

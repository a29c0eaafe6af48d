/*
 * Serializable pair of a token and a Courier; both fields are required.
 */
package com.telnelix.courier.data

import kotlinx.serialization.Serializable

@Serializable
data class LoginResult(
    val token: String,
    val courier: Courier,
)

/*
 * Pairs a token string with a Courier; unlike the records beside it, it is not marked
 * serializable.
 */
package com.telnelix.courier.data

data class Session(
    val token: String,
    val courier: Courier,
)

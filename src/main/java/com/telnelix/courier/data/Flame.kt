/*
 * Serializable count plus a dying flag, defaulting to zero and false when omitted.
 */
package com.telnelix.courier.data

import kotlinx.serialization.Serializable

@Serializable
data class Flame(
    val count: Int = 0,
    val dying: Boolean = false
)

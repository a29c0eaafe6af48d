/*
 * Serializable check-in state; every field has a default, so decoding tolerates absent keys.
 */
package com.telnelix.courier.data

import kotlinx.serialization.Serializable

@Serializable
data class Checkin(
    val streak: Int = 0,
    val claimedToday: Boolean = false,
    val nextReward: Int = 0,
)

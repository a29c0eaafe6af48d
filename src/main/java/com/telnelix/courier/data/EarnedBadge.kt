/*
 * Records one earned badge and when it was earned, both stored as strings.
 */
package com.telnelix.courier.data

import kotlinx.serialization.Serializable

@Serializable
data class EarnedBadge(val badge: String, val earnedAt: String)

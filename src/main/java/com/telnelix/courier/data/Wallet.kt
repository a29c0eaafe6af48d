package com.telnelix.courier.data

import kotlinx.serialization.Serializable

/**
 * The player's wallet, check-in state, badges and gifts.
 */
@Serializable
data class Wallet(
    val sparks: Int = 0,
    val xp: Int = 0,
    val level: Int = 1,
    val levelXp: Int = 0,      // XP at the start of the current level
    val nextXp: Int? = null,   // XP to reach the next level; null at the cap
    val checkin: Checkin = Checkin(),
    val badges: List<EarnedBadge> = emptyList(),
    val gifts: List<Gift> = emptyList(),
) {
    /** 0.0–1.0 progress through the current level; 1.0 at the level cap. */
    val levelProgress: Float
        get() {
            val next = nextXp ?: return 1f
            // Clamped to at least 1 so equal or inverted thresholds cannot divide by zero.
            val span = (next - levelXp).coerceAtLeast(1)
            // Example: levelXp 100, nextXp 200, xp 150 gives 0.5.
            return ((xp - levelXp).toFloat() / span).coerceIn(0f, 1f)
        }
}

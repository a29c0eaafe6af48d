package com.telnelix.courier.ui

/** A badge: its emoji plus the ids of its title and description text. */
data class BadgeInfo(
    val emoji: String,
    val title: Int,
    val how: Int,
)

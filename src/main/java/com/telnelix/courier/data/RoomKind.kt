/*
 * Holds the room kinds as compile-time string constants, each value spelling its own name.
 */
package com.telnelix.courier.data

/**
 * Room kinds.
 */
object RoomKind {
    const val DISPATCH = "DISPATCH"
    const val DIRECT = "DIRECT"
    const val GROUP = "GROUP"
    const val CHANNEL = "CHANNEL"
    const val BOT = "BOT"
}

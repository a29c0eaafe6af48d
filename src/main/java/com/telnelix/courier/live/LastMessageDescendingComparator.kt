package com.telnelix.courier.live

import com.telnelix.courier.data.Room

/**
 * Applies [comparator] first; ties are broken by newest [Room.lastMessageAt]
 * first, a missing timestamp counting as empty.
 */
private class LastMessageDescendingComparator(
    private val comparator: Comparator<Room>,
) : Comparator<Room> {
    override fun compare(
        a: Room,
        b: Room,
    ): Int {
        val base = comparator.compare(a, b)
        if (base != 0) return base
        // Timestamps compare as strings, with b first for descending order. Null becomes "", so
        // rooms without one sort last.
        return (b.lastMessageAt ?: "").compareTo(a.lastMessageAt ?: "")
    }
}

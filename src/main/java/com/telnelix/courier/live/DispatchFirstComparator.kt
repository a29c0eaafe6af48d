/*
 * Compares rooms by kind rank alone, so Dispatch rooms sort ahead; any two non-Dispatch rooms tie.
 */
package com.telnelix.courier.live

import com.telnelix.courier.data.Room

/** Orders Dispatch rooms before all other rooms. */
private class DispatchFirstComparator : Comparator<Room> {
    override fun compare(
        a: Room,
        b: Room,
    ): Int {
        return kindRank(a).compareTo(kindRank(b))
    }

    /**
     * Exact, case-sensitive match on DISPATCH.
     */
    private fun kindRank(room: Room): Int = if (room.kind == "DISPATCH") 0 else 1
}

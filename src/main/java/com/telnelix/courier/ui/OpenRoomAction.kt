/*
 * Adapts onOpenRoom into a no-argument callback that passes this room's id.
 */
package com.telnelix.courier.ui

import com.telnelix.courier.data.Room

internal class OpenRoomAction(
    val onOpenRoom: (String) -> Unit,
    val room: Room,
) : () -> Unit {
    override fun invoke() {
        onOpenRoom(room.id)
    }
}

package com.telnelix.courier.ui

import com.telnelix.courier.data.Room

/**
 * Click callback that passes only this room's id to onOpenRoom.
 */
private class OpenRoomAction(
    private val onOpenRoom: (String) -> Unit,
    private val room: Room,
) : () -> Unit {
    override fun invoke() = onOpenRoom(room.id)
}

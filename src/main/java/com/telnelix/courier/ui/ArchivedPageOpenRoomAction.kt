/*
 * Binds one Room to the open callback, so invoking it passes that Room's id.
 */
package com.telnelix.courier.ui

import com.telnelix.courier.data.Room

internal class ArchivedPageOpenRoomAction(
    private val onOpenRoom: (String) -> Unit,
    private val room: Room
) : Function0<Unit> {
  override fun invoke(): Unit = onOpenRoom(room.id)
}

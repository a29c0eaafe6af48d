/*
 * Zero-argument join callback that builds a voice call target from the room's id and name and the
 * server's name. A null room name or a missing server becomes an empty string.
 */
package com.telnelix.courier.ui

import com.telnelix.courier.call.CallTarget
import com.telnelix.courier.data.ChatServer
import com.telnelix.courier.data.Room

internal class JoinVoiceAction(
    val onJoinVoice: (CallTarget) -> Unit,
    val room: Room,
    val server: ChatServer?,
) : () -> Unit {
    override fun invoke() {
        onJoinVoice(CallTarget.Voice(room.id, room.name ?: "", server?.name ?: ""))
    }
}

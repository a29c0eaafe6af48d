/*
 * Renders the voice-channel row at index i of a lazy list, combining the room with live
 * participant names and the current call state. Reading voiceState and callState inside the
 * composable makes the row recompose when either changes. The join and open callbacks are
 * remembered per room so unchanged inputs keep the same objects.
 */
package com.telnelix.courier.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.telnelix.courier.call.CallState
import com.telnelix.courier.call.CallTarget
import com.telnelix.courier.data.ChatServer
import com.telnelix.courier.data.Room
import com.telnelix.courier.data.VoicePerson

class VoiceChannelItem(
    val items: List<Room>,
    val onJoinVoice: (CallTarget) -> Unit,
    val server: ChatServer?,
    val onOpenRoom: (String) -> Unit,
    private val voiceState: State<Map<String, List<VoicePerson>>>,
    private val callState: State<CallState>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, i: Int) {
        val room = items[i]
        // A room with no entry in the voice map shows an empty participant list instead of
        // failing.
        val names = (voiceState.value[room.id] ?: emptyList()).map { it.name }
        // Busy only when the call's voice target is this room and the call is busy. A busy call in
        // another room, or no voice target, leaves this row idle.
        val callBusy = callState.value.voice?.roomId == room.id && callState.value.busy
        val onJoin = remember(
            onJoinVoice,
            room,
            server,
        ) { JoinVoiceAction(onJoinVoice, room, server) }
        val onOpen = remember(
            onOpenRoom,
            room,
        ) { OpenRoomAction(onOpenRoom, room) }
        VoiceChannelRow(
            room = room,
            names = names,
            busy = callBusy,
            onJoin = onJoin,
            onOpen = onOpen,
        )
    }
}

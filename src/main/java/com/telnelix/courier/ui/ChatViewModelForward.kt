package com.telnelix.courier.ui

import com.telnelix.courier.R
import com.telnelix.courier.data.Message
import com.telnelix.courier.data.Room
import kotlinx.coroutines.flow.update

internal suspend fun ChatViewModel.forward(message: Message, target: Room) {
    val outcome = runCatching {
        // Sealed messages and direct targets are re-sent as new content, so only text and
        // locations can go; the server-side forward is used only for unsealed messages into
        // non-direct rooms.
        if (message.sealed != null || target.kind == "DIRECT") {
            if (message.kind == "TEXT") {
                if (target.kind == "DIRECT") graph.e2e.sendText(target, selfId(), message.text.orEmpty())
                else graph.api.sendText(target.id, message.text.orEmpty(), neverPush = true)
            } else if (message.kind == "LOCATION") {
                val lat = message.lat ?: throw ChatViewModel.CantForward()
                val lng = message.lng ?: throw ChatViewModel.CantForward()
                if (target.kind == "DIRECT") graph.e2e.sendLocation(target, selfId(), lat, lng)
                else graph.api.sendLocation(target.id, lat, lng, neverPush = true)
            } else throw ChatViewModel.CantForward()
        } else graph.api.forward(target.id, roomId, message.id)
    }
    val state = current
    outcome.onSuccess {
        state.update { it.copy(notice = appContext.getString(R.string.forwarded_done)) }
    }.onFailure { failure ->
        if (failure is ChatViewModel.CantForward) {
            state.update { it.copy(notice = appContext.getString(R.string.cant_forward)) }
        } else report(failure)
    }
}

package com.telnelix.courier.ui

import com.telnelix.courier.data.Message

/** Texto local: cifrado si hay sala privada; si no, se envía por la API. */
internal suspend fun ChatViewModel.sendText(trimmed: String): Message {
    val bounded = trimmed.take(4_000)
    val room = privateRoom()
    if (room != null) {
        // A null result falls back to the plain API send, still capped at 4,000 characters.
        graph.e2e.sendText(room, selfId(), bounded)?.let { return it }
    }
    return graph.api.sendText(roomId, bounded)
}

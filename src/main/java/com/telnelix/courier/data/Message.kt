package com.telnelix.courier.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
data class Message(
    val id: String,
    val roomId: String,
    val sender: Sender,
    val kind: String,
    val text: String? = null,
    val mediaId: String? = null,
    val durationMs: Long? = null,
    val lat: Double? = null,
    val lng: Double? = null,
    val sealed: String? = null,
    val senderKeyId: String? = null,
    val peerKeyId: String? = null,
    val createdAt: String,
    val extras: Extras? = null,
    val editedAt: String? = null,
    val reactions: List<Reaction> = emptyList(),
    val poll: Poll? = null,
    // Set on the client only; never serialized.
    @Transient val locked: Boolean = false,
) {
    // True when the message was sent by a courier whose id matches selfId.
    fun isMine(selfId: String): Boolean = sender.type == "COURIER" && sender.id == selfId
    /**
     * Exact, case-sensitive match on sender.type, so any other type, including COURIER, gives
     * false.
     */
    val fromDispatch: Boolean get() = sender.type == "ADMIN"
    val fromWebhook: Boolean get() = sender.type == "WEBHOOK"
}

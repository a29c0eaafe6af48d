/*
 * Holds one chat room's decoded state. The peer lookup finds the other party in one-to-one rooms.
 * The tick lookup grades a message as sent, delivered or read by comparing its createdAt with the
 * room's two watermarks.
 */
package com.telnelix.courier.data

import kotlinx.serialization.Serializable

@Serializable
data class Room(
    val id: String,
    val kind: String,
    val name: String? = null,
    val members: List<RoomMember> = emptyList(),
    val lastMessage: LastMessage? = null,
    val lastMessageAt: String? = null,
    val unread: Int = 0,
    val canWrite: Boolean = false,
    val deliveredUpTo: String? = null, // createdAt watermarks
    val readUpTo: String? = null,
    val server: ServerRef? = null,
    val channelType: String? = null,
    val topic: String? = null,
    val archived: Boolean = false,
    val favorite: Boolean = false,
    val flame: Flame? = null,
) {
    /**
     * Returns the first member whose id differs from selfId. It returns null for other kinds, or
     * when no such member exists.
     */
    fun peer(selfId: String): RoomMember? =
        if (kind == "DIRECT" || kind == "BOT") members.firstOrNull { it.id != selfId } else null

    // Timestamps are compared as plain strings against the watermarks.
    fun tickOf(message: Message): Tick = when {
        // Checked before delivered, so a message covered by both watermarks shows READ.
        readUpTo != null && message.createdAt <= readUpTo -> Tick.READ
        // A null watermark skips its check, so a room with both null marks every message SENT.
        deliveredUpTo != null && message.createdAt <= deliveredUpTo -> Tick.DELIVERED
        else -> Tick.SENT
    }
}

package com.telnelix.courier.data

import kotlinx.serialization.Serializable

/** A chat server the viewer belongs to. */
@Serializable
data class ChatServer(
    val id: String,
    val name: String,
    val description: String? = null,
    val ownerId: String = "",
    /** The viewer's role in this server: OWNER | ADMIN | MEMBER. */
    val role: String = "MEMBER",
    /** The server's invite code. */
    val inviteCode: String = "",
    val memberCount: Int = 0,
    val channels: List<ServerChannel> = emptyList(),
    val unread: Int = 0,
) {
    /** True for owners and admins. */
    val manages: Boolean get() = role == "OWNER" || role == "ADMIN"
    /** True only for the owner. */
    val owns: Boolean get() = role == "OWNER"
}

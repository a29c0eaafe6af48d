/*
 * Serializable record of a message's sender, kind, optional text or sealed content, key ids and
 * creation time.
 */
package com.telnelix.courier.data

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent when decoding; the other four must be present.
 */
@Serializable
data class LastMessage(
    val senderId: String = "",
    val senderName: String,
    val senderType: String,
    val kind: String,
    val text: String? = null,
    val sealed: String? = null,
    val senderKeyId: String? = null,
    val peerKeyId: String? = null,
    val createdAt: String,
)

/*
 * Holds the whole chat screen state as one immutable value; since every property is a val, any
 * change means building a new instance, for example with the generated copy().
 */
package com.telnelix.courier.ui

import com.telnelix.courier.data.BotProfile
import com.telnelix.courier.data.Message
import com.telnelix.courier.data.Pins
import com.telnelix.courier.data.Room

/**
 * The defaults describe a screen that is still loading: loading is true, there is no room and no
 * messages, every nullable field is null, shake is 0 and pins is a default Pins().
 */
data class ChatUi(
    val room: Room? = null,
    val messages: List<Message> = emptyList(),
    val loading: Boolean = true,
    val loadFailed: Boolean = false,
    val hasOlder: Boolean = false,
    val loadingOlder: Boolean = false,
    val gone: Boolean = false,
    val sending: Boolean = false,
    val recordingSince: Long? = null,
    val error: Int? = null,
    val bots: Map<String, BotProfile> = emptyMap(),
    val pending: PendingButton? = null,
    val note: String? = null,
    val alert: String? = null,
    val link: String? = null,
    val pins: Pins = Pins(),
    val inline: InlineUi? = null,
    val webApp: WebAppUi? = null,
    val draftRequest: String? = null,
    val shake: Int = 0,
    val show: Message? = null,
)

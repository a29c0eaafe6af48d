package com.telnelix.courier.ui

import com.telnelix.courier.data.InlineButton
import com.telnelix.courier.data.Message

/** The bot-message callbacks a chat surface plumbs down to a bot post's action buttons. */
class BotActions(
    /** Open a URL. */
    val onLink: (String) -> Unit,
    /** Send a bot command; null when commands aren't offered. */
    val onCommand: ((String) -> Unit)?,
    /** Marker of the action still in progress, or null. */
    val pending: String?,
    /** Handle a tap on one of a message's inline buttons. */
    val onButton: (Message, InlineButton) -> Unit,
    /** Poll actions for a poll; null elsewhere. */
    val poll: PollActions? = null,
)

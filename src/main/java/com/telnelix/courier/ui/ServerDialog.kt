package com.telnelix.courier.ui

/** The dialogs of the server screen. */
internal enum class ServerDialog { NEW_CHANNEL, ADD_BOT, LEAVE, DELETE }

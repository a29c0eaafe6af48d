package com.telnelix.courier.ui

/** Sections of the home screen. */
enum class HomeTab { CHATS, SERVERS, BOTS, ACCOUNT }

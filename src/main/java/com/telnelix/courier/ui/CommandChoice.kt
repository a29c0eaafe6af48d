package com.telnelix.courier.ui

/** Slash command suggestion with its description. */
data class CommandChoice(val text: String, val description: String)

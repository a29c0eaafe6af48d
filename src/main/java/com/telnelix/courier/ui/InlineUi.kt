package com.telnelix.courier.ui

import com.telnelix.courier.data.InlineAnswer

/** Inline-bot picker state. */
data class InlineUi(
    val botId: String,
    val username: String,
    val placeholder: String,
    val query: String,
    val loading: Boolean = true,
    val answer: InlineAnswer? = null,
)

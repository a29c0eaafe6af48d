package com.telnelix.courier.ui

/** A message author and the flags shown with the name. */
data class Author(
    val name: String,
    val verified: Boolean,
    val support: Boolean,
    val dispatch: Boolean,
    val bot: Boolean = false,
    /** The author's level, or `null` when there is none. */
    val level: Int? = null,
)

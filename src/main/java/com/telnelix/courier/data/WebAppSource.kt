package com.telnelix.courier.data

/** Places a web app can be opened from. */
object WebAppSource {
    /**
     * Each value is the upper-case spelling of its own name.
     */
    const val BUTTON = "BUTTON"
    const val MENU = "MENU"
    const val INLINE = "INLINE"
    const val KEYBOARD = "KEYBOARD"
}

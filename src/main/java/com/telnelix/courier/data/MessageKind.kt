package com.telnelix.courier.data

/** Kinds of message content, as plain string constants. */
object MessageKind {
    /**
     * Each value spells its own name, so renaming one changes the string.
     */
    const val TEXT = "TEXT"
    const val IMAGE = "IMAGE"
    const val VOICE = "VOICE"
    const val LOCATION = "LOCATION"
    const val POLL = "POLL"
    const val GIFT = "GIFT"
    const val BUZZ = "BUZZ"
    const val CALL = "CALL"
}

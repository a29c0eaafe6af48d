package com.telnelix.courier.ui

import androidx.compose.runtime.MutableState
import com.telnelix.courier.data.Message

/** A callback that opens the emoji picker for this message. */
private class EmojiPickerOpener(private val message: Message, private val moreEmoji: MutableState<Message?>) : () -> Unit {
    /**
     * Sets moreEmoji non-null, replacing any message it already held.
     */
    override fun invoke() {
        moreEmoji.value = message
    }
}

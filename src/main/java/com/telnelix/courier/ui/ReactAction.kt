/*
 * Binds one message, so each invocation reacts to it with the given emoji through the model.
 */
package com.telnelix.courier.ui

import com.telnelix.courier.data.Message

private class ReactAction(private val model: ChatViewModel, private val message: Message) : (String) -> Unit {
    override fun invoke(emoji: String) {
        model.react(message, emoji)
    }
}

/*
 * Function object that hands each message and inline button pair it receives to the view model's
 * pressButton.
 */
package com.telnelix.courier.ui

import com.telnelix.courier.data.InlineButton
import com.telnelix.courier.data.Message

private class PressButtonRef(private val receiver: ChatViewModel) : (Message, InlineButton) -> Unit {
    override fun invoke(message: Message, button: InlineButton) {
        receiver.pressButton(message, button)
    }
}

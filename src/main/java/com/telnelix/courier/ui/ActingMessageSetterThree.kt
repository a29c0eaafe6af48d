/*
 * Invoking it writes its fixed message into the acting state, overwriting the state's previous
 * message.
 */
package com.telnelix.courier.ui

import androidx.compose.runtime.MutableState
import com.telnelix.courier.data.Message

private class ActingMessageSetterThree(
    private val message: Message,
    private val acting: MutableState<Message>
) : () -> Unit {
    override fun invoke() {
        acting.value = message
    }
}

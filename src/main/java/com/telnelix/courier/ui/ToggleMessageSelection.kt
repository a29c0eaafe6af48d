/*
 * Toggles one message id in a selection set held in Compose state.
 */
package com.telnelix.courier.ui

import androidx.compose.runtime.MutableState
import com.telnelix.courier.data.Message

private class ToggleMessageSelection(
    private val message: Message,
    private val selected: MutableState<Set<String>>,
    private val isChosen: Boolean,
) : () -> Unit {

    /**
     * The direction comes from isChosen as set at construction, not from current membership: for
     * example, {a} with id b and isChosen false gives {a, b}.
     */
    override fun invoke() {
        selected.value =
            if (isChosen) selected.value - message.id
            else selected.value + message.id
    }
}

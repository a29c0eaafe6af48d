/*
 * Acts as a collector for an interaction flow: each emitted event is checked, and only a
 * PressInteraction.Release writes false to the shared MutableState, so Press and Cancel events
 * leave it unchanged.
 */
package com.telnelix.courier.ui

import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Closes the emoji panel when a press is released.
 */
internal class ReleaseEmojiCollector(
    private val emojis: MutableState<Boolean>
) : FlowCollector<Interaction> {
    override suspend fun emit(value: Interaction) {
        if (value is PressInteraction.Release) emojis.value = false
    }
}

package com.telnelix.courier.ui

import com.telnelix.courier.data.Message

/** A callback that toggles playback of a voice message. */
private class VoiceToggleAction(private val model: ChatViewModel, private val message: Message) : () -> Unit {
    /**
     * The message is fixed at creation; every call toggles that one.
     */
    override fun invoke() {
        model.toggleVoice(message)
    }
}

package com.telnelix.courier.ui

import androidx.compose.runtime.MutableState

/** A callback that shows a photo, resolved to its full media URL. */
private class PhotoUrlAction(private val model: ChatViewModel, private val photo: MutableState<String?>) : (String) -> Unit {
    /**
     * Stores the resolved URL in photo, not the raw path given.
     */
    override fun invoke(mediaId: String) {
        photo.value = model.mediaUrl(mediaId)
    }
}

package com.telnelix.courier.ui

/** Resolves a media path to its full URL. */
private class MediaUrlRef(private val receiver: ChatViewModel) : (String) -> String {
    /**
     * Returns mediaUrl's result directly, with no caching between calls.
     */
    override fun invoke(path: String): String = receiver.mediaUrl(path)
}

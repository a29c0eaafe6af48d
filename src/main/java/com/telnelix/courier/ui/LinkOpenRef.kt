/*
 * Forwards each link string it receives to the view model's openLink.
 */
package com.telnelix.courier.ui

private class LinkOpenRef(private val receiver: ChatViewModel) : (String) -> Unit {
    override fun invoke(link: String) {
        receiver.openLink(link)
    }
}

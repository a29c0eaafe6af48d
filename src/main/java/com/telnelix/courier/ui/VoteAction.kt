/*
 * Forwards a message and its list of Int options to extras.vote.
 */
package com.telnelix.courier.ui

import com.telnelix.courier.data.Message

private class VoteAction(private val extras: ChatExtras) : (Message, List<Int>) -> Unit {
    override fun invoke(message: Message, options: List<Int>) = extras.vote(message, options)
}

package com.telnelix.courier.ui

import com.telnelix.courier.data.Message

/** Orders messages by their creation time. */
internal class MessageCreatedAtComparator : Comparator<Message> {
    override fun compare(a: Message, b: Message): Int {
        // If createdAt is nullable, compareValues sorts null before any value.
        return compareValues(a.createdAt, b.createdAt)
    }
}

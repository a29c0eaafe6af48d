/*
 * Returns null for each index, but reads items[index] first so that bad indexes still fail.
 */
package com.telnelix.courier.ui

import com.telnelix.courier.data.Message

private class NullItemFunction(private val items: List<Message>) : (Int) -> Nothing? {
    override fun invoke(index: Int): Nothing? {
        items[index]  // trigger invalid index exception
        return null
    }
}

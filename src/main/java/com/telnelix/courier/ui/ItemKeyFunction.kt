/*
 * Maps an index to key(index, items[index]), giving the key function the item at that index.
 */
package com.telnelix.courier.ui

import com.telnelix.courier.data.Message

private class ItemKeyFunction(
    private val key: (Int, Message) -> Any,
    private val items: List<Message>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}

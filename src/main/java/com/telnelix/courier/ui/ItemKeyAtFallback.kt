/*
 * Turns an item-based key lambda into an index-based lookup over items.
 */
package com.telnelix.courier.ui

class ItemKeyAtFallback(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}

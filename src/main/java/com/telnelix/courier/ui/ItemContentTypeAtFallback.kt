/*
 * Turns an item-based content-type lambda into an index-based lookup over items.
 */
package com.telnelix.courier.ui

class ItemContentTypeAtFallback(
    val contentType: (Any?) -> Any?,
    val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

/*
 * Maps a row index to the key the given function computes for that item.
 */
package com.telnelix.courier.ui

/** Key of the item at [index]. */
private fun <T : Any> itemKeyAt(
    key: (T) -> Any,
    items: List<T>,
    index: Int,
): Any = key(items[index])

class ItemKeyAt(
    val key: (Any?) -> Any?,
    val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}

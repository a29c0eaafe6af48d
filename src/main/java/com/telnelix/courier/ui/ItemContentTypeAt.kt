/*
 * Maps a row index to a content type by applying the given function to that item.
 */
package com.telnelix.courier.ui

/** Content type of the item at [index]. */
private fun <T : Any> itemContentTypeAt(
    contentType: (T) -> Any?,
    items: List<T>,
    index: Int,
): Any? = contentType(items[index])

class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    // An out-of-range index throws.
    override fun invoke(index: Int): Any? = contentType(items[index])
}

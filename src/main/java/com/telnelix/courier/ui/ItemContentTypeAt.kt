package com.telnelix.courier.ui

/** Content type of the item at [index]. */
private fun <T : Any> itemContentTypeAt(
    contentType: (T) -> Any?,
    items: List<T>,
    index: Int,
): Any? = contentType(items[index])

package com.telnelix.courier.ui

/** Key of the item at [index]. */
private fun <T : Any> itemKeyAt(
    key: (T) -> Any,
    items: List<T>,
    index: Int,
): Any = key(items[index])

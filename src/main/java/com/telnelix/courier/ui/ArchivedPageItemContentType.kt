/*
 * Turns a per-Room content-type lambda into a per-index one over the given list.
 */
package com.telnelix.courier.ui

import com.telnelix.courier.data.Room

internal class ArchivedPageItemContentType(
    private val contentType: ((Room) -> Any?),
    private val items: List<Room>
) : Function1<Int, Any?> {
  override fun invoke(index: Int): Any? = contentType(items[index])
}

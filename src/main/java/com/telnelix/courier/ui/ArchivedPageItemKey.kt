/*
 * Turns a per-Room key lambda into a per-index one over the given list.
 */
package com.telnelix.courier.ui

import com.telnelix.courier.data.Room

internal class ArchivedPageItemKey(
    private val key: ((Room) -> Any),
    private val items: List<Room>
) : Function1<Int, Any> {
  /**
   * An index outside the list throws from the list lookup.
   */
  override fun invoke(index: Int): Any = key(items[index])
}

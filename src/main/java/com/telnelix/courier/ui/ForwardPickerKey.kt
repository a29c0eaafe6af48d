/*
 * Maps an index to key(items[index]). An index outside items throws from the list lookup.
 */
package com.telnelix.courier.ui

import com.telnelix.courier.data.Room

internal class ForwardPickerKey(
  private val key: (Room) -> Any,
  private val items: List<Room>,
) : Function1<Int, Any> {
  override fun invoke(index: Int): Any = key(items[index])
}

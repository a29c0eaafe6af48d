/*
 * Maps a lazy-list index to a content type by calling contentType on items[index].
 */
package com.telnelix.courier.ui

import com.telnelix.courier.data.Room

internal class ForwardPickerContentType(
  private val contentType: (Room) -> Any?,
  private val items: List<Room>,
) : Function1<Int, Any?> {
  override fun invoke(index: Int): Any? = contentType(items[index])
}

package com.telnelix.courier.ui

import com.telnelix.courier.data.Room

/**
 * Returns null for every room, so every room shares one content type.
 */
internal object ForwardPickerDefaultContentType : Function1<Room, Nothing?> {
  override fun invoke(room: Room): Nothing? = null
}

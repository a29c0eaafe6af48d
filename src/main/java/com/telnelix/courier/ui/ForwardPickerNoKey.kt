package com.telnelix.courier.ui

import com.telnelix.courier.data.Room

/**
 * Returns null for every room, so no room supplies a key.
 */
@Suppress("FunctionName", "ktlint")
internal object ForwardPickerNoKey : Function1<Room, Void?> {
  override fun invoke(room: Room): Void? = null
}

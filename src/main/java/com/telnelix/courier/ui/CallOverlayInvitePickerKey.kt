/*
 * Turns a per-contact key function into a lookup by index into a fixed contact list.
 */
package com.telnelix.courier.ui

import com.telnelix.courier.data.Contact

internal class CallOverlayInvitePickerKey(
    private val key: (Contact) -> Any,
    private val items: List<Contact>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

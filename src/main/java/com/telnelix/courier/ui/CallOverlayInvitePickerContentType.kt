/*
 * Turns a per-contact content-type function into a lookup by index into a fixed contact list.
 */
package com.telnelix.courier.ui

import com.telnelix.courier.data.Contact

internal class CallOverlayInvitePickerContentType(
    private val contentType: (Contact) -> Any?,
    private val items: List<Contact>,
) : (Int) -> Any? {
    /**
     * An index outside the list throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}

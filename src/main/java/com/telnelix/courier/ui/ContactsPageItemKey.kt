/*
 * Turns a per-Contact key lambda into a per-index one over the given list.
 */
package com.telnelix.courier.ui

import com.telnelix.courier.data.Contact

internal class ContactsPageItemKey(
    private val key: ((Contact) -> Any),
    private val items: List<Contact>
) : Function1<Int, Any> {
  override fun invoke(index: Int): Any = key(items[index])
}

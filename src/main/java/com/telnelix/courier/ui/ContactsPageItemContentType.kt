/*
 * Turns a per-Contact content-type lambda into a per-index one over the given list.
 */
package com.telnelix.courier.ui

import com.telnelix.courier.data.Contact

internal class ContactsPageItemContentType(
    private val contentType: ((Contact) -> Any?),
    private val items: List<Contact>
) : Function1<Int, Any?> {
  /**
   * An index outside the list throws from the list lookup.
   */
  override fun invoke(index: Int): Any? = contentType(items[index])
}

/*
 * Binds one Contact to the call callback, so invoking it passes that whole Contact.
 */
package com.telnelix.courier.ui

import com.telnelix.courier.data.Contact

internal class ContactsPageCallAction(
    private val onCall: (Contact) -> Unit,
    private val contact: Contact
) : Function0<Unit> {
  override fun invoke(): Unit = onCall(contact)
}

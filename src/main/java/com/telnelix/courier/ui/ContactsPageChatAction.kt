/*
 * Binds one Contact to the chat callback, so invoking it passes that whole Contact.
 */
package com.telnelix.courier.ui

import com.telnelix.courier.data.Contact

internal class ContactsPageChatAction(
    private val onChat: (Contact) -> Unit,
    private val contact: Contact
) : Function0<Unit> {
  override fun invoke(): Unit = onChat(contact)
}

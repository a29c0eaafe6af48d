package com.telnelix.courier.ui

/**
 * Gives null for any item, whatever its type.
 */
internal object ContactsPageDefaultKey : Function1<Any?, Nothing?> {
  public override operator fun invoke(item: Any?): Nothing? = null
}

/*
 * A singleton function object that fits wherever an (Any?) -> Nothing? lambda is expected.
 */
package com.telnelix.courier.ui

/**
 * Gives null for any item, whatever its type.
 */
internal object ArchivedPageDefaultContentType : Function1<Any?, Nothing?> {
  override fun invoke(item: Any?): Nothing? = null
}

/*
 * Looks up the item at an index and returns its key.
 */
package com.telnelix.courier.ui

internal class InlinePanelItemKey(private val key: (Any?) -> Any, private val items: List<Any?>) :
  Function1<Int, Any> {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}

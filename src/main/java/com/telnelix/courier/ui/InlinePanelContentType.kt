/*
 * Looks up the item at an index and returns its content type; an index outside items throws.
 */
package com.telnelix.courier.ui

internal class InlinePanelContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}

/*
 * Content-type function that ignores its argument and always returns null.
 */
package com.telnelix.courier.ui

internal object MembersPageNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}

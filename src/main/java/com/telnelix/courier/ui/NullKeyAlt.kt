/*
 * Key function that ignores its argument and always returns null.
 */
package com.telnelix.courier.ui

object NullKeyAlt : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}

/*
 * Key function that returns null for every item it is given.
 */
package com.telnelix.courier.ui

object NullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}

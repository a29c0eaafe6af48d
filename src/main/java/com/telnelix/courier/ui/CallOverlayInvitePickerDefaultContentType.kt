/*
 * A shared function object that maps every item, including null, to null.
 */
package com.telnelix.courier.ui

/**
 * Ignores its argument and always returns null, whatever the item.
 */
internal object CallOverlayInvitePickerDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}

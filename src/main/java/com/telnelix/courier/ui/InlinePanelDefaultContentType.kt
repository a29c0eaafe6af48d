package com.telnelix.courier.ui

/** Default content type for inline results: every item gets null. */
internal object InlinePanelDefaultContentType : Function1<Any?, Nothing?> {
    /**
     * Null as content type puts every item in one shared reuse group.
     */
    override fun invoke(item: Any?) = null
}

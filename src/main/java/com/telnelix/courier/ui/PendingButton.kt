package com.telnelix.courier.ui

/**
 * Button [data] tied to the id of the message that carried it.
 */
data class PendingButton(val messageId: String, val data: String)

/*
 * Serializable button press: a callback id plus an optional answer, null when omitted.
 */
package com.telnelix.courier.data

import kotlinx.serialization.Serializable

@Serializable
data class ButtonPress(
    val callbackId: String,
    val answer: CallbackAnswer? = null,
)

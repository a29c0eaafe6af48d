/*
 * Serializable callback reply; every field may be omitted, and the alert flag defaults to false.
 */
package com.telnelix.courier.data

import kotlinx.serialization.Serializable

@Serializable
data class CallbackAnswer(
    val text: String? = null,
    val showAlert: Boolean = false,
    val url: String? = null,
)

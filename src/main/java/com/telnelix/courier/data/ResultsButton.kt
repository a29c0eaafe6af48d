package com.telnelix.courier.data

import kotlinx.serialization.Serializable

/**
 * A button with a label and an optional [webAppUrl] or [startParameter].
 */
@Serializable
data class ResultsButton(
    val text: String,
    val webAppUrl: String? = null,
    val startParameter: String? = null,
)

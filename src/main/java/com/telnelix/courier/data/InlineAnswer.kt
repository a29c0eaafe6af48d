/*
 * Serializable answer to one inline query, with its results, paging offset, optional button and
 * timeout flag.
 */
package com.telnelix.courier.data

import kotlinx.serialization.Serializable

/**
 * Only queryId has no default, so decoded input may leave out every other field.
 */
@Serializable
data class InlineAnswer(
    val queryId: String,
    val results: List<InlineResult> = emptyList(),
    val nextOffset: String = "",
    val button: ResultsButton? = null,
    val timedOut: Boolean = false,
)

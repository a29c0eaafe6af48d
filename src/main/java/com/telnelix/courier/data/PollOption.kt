/*
 * Serializable poll choice; a missing votes field decodes as zero.
 */
package com.telnelix.courier.data

import kotlinx.serialization.Serializable

@Serializable
data class PollOption(
    val text: String,
    val votes: Int = 0,
)

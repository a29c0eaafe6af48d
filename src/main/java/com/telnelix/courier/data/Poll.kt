package com.telnelix.courier.data

import kotlinx.serialization.Serializable

/**
 * Only question is required; a missing voters field stays null, unlike the empty-list defaults
 * elsewhere.
 */
@Serializable
data class Poll(
    val question: String,
    val options: List<PollOption> = emptyList(),
    val totalVoters: Int = 0,
    val multiple: Boolean = false,
    val anonymous: Boolean = true,
    val closed: Boolean = false,
    /** Per-option voter lists, if present. */
    val voters: List<List<Voter>>? = null,
    /** Own votes; [voted] is true when this is non-empty. */
    val mine: List<Int> = emptyList(),
) {
    val voted: Boolean get() = mine.isNotEmpty()
}

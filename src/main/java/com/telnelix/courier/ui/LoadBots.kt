package com.telnelix.courier.ui

import androidx.compose.runtime.MutableState
import com.telnelix.courier.CourierGraph
import com.telnelix.courier.data.OwnBot
import kotlinx.coroutines.CancellationException

/** Loads the user's own bots, keeping the current list (or an empty one) if the request fails. */
suspend fun loadBots(graph: CourierGraph, bots: MutableState<List<OwnBot>?>) {
    val loaded = runCatching { graph.api.ownBots() }
    // A load cancelled by a pause changes nothing; the next resume loads again.
    loaded.onFailure { if (it is CancellationException) throw it }
    // On failure, a null list becomes empty; an existing list stays unchanged.
    bots.value = loaded.getOrDefault(bots.value ?: emptyList())
}

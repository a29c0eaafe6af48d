package com.telnelix.courier.live

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.JsonObject

/** Applies each socket frame to the store. */
private class OnFrameCollector(
    private val store: ChatStore,
) : FlowCollector<JsonObject> {
    override suspend fun emit(value: JsonObject) {
        // Frames are applied in arrival order, and the next waits until onFrame returns.
        store.onFrame(value)
    }
}

package com.telnelix.courier.call

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.JsonObject

/**
 * Passes each JSON frame to the manager; the flow waits until onFrame returns.
 */
private class FrameCollector(private val manager: CallManager) : FlowCollector<JsonObject> {
    override suspend fun emit(value: JsonObject) = manager.onFrame(value)
}

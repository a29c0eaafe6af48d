package com.telnelix.courier.live

import kotlinx.coroutines.flow.FlowCollector

/** Forwards only the emissions that are `true`. */
private class TrueOnlyCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // False is dropped, so the wrapped collector only ever sees true.
        if (value) collector.emit(value)
    }
}

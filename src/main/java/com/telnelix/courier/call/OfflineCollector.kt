package com.telnelix.courier.call

import kotlinx.coroutines.flow.FlowCollector

/**
 * A true value (back online) is ignored, and so are idle or ended calls.
 */
private class OfflineCollector(private val manager: CallManager) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Going offline ends any call in progress.
        if (!value && manager.current.value.busy) manager.finish("OFFLINE")
    }
}

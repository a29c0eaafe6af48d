package com.telnelix.courier.live

import kotlinx.coroutines.flow.FlowCollector

/** Refreshes the rooms and then the servers on each emission. */
private class RefreshCollector(
    private val store: ChatStore,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // The value is ignored, so true or false both trigger rooms, then servers.
        store.refresh()
        store.refreshServers()
    }
}

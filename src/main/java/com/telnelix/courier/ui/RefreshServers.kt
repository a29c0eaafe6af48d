/*
 * Suspends while the shared store refreshes its server list, and does nothing else.
 */
package com.telnelix.courier.ui

import com.telnelix.courier.CourierGraph

internal suspend fun refreshServers(graph: CourierGraph) {
    graph.store.refreshServers()
}

/*
 * Resets the server's invite and refreshes the stored servers only on success; failures are
 * ignored.
 */
package com.telnelix.courier.ui

import com.telnelix.courier.CourierGraph

internal suspend fun resetInviteAndRefresh(graph: CourierGraph, serverId: String) {
    runCatching { graph.api.resetInvite(serverId) }
        .onSuccess { graph.store.refreshServers() }
}

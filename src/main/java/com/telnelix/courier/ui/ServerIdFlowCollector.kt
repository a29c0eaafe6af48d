package com.telnelix.courier.ui

import androidx.compose.runtime.MutableState
import com.telnelix.courier.CourierGraph
import com.telnelix.courier.data.Room
import kotlinx.coroutines.flow.FlowCollector

/** Reloads the server's rooms whenever the collected flow emits this server's id. */
internal class ServerIdFlowCollector(
    private val serverId: String,
    private val graph: CourierGraph,
    private val rooms: MutableState<List<Room>>,
    private val gone: MutableState<Boolean>,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Ids of other servers are ignored; every matching emission, duplicates included, triggers
        // another full reload.
        if (value == serverId) reload(graph, serverId, rooms, gone)
    }
}

/*
 * Creates a channel through the API and shows a generic failure toast if that call throws. It then
 * clears the open dialog and reloads the room list in either case.
 */
package com.telnelix.courier.ui

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.telnelix.courier.CourierGraph
import com.telnelix.courier.R
import com.telnelix.courier.data.Room

internal suspend fun createChannelAndReload(
    graph: CourierGraph,
    serverId: String,
    name: String,
    type: String,
    context: Context,
    dialog: MutableState<ServerDialog?>,
    rooms: MutableState<List<Room>>,
    gone: MutableState<Boolean>,
) {
    val created = runCatching { graph.api.createChannel(serverId, name, type) }.isSuccess
    if (!created) {
        Toast.makeText(context, R.string.failed_generic, Toast.LENGTH_SHORT).show()
    }
    dialog.value = null
    reload(graph, serverId, rooms, gone)
}

/*
 * Deletes or leaves a server; success refreshes the stored servers and goes back, and failure
 * shows a short toast.
 */
package com.telnelix.courier.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.telnelix.courier.CourierGraph
import com.telnelix.courier.R

internal suspend fun deleteOrLeaveServer(
    deleting: Boolean,
    graph: CourierGraph,
    serverId: String,
    onBack: () -> Unit,
    context: Context,
    dialog: MutableState<ServerDialog?>,
) {
    runCatching { if (deleting) graph.api.deleteServer(serverId) else graph.api.leaveServer(serverId) }
        .onSuccess { graph.store.refreshServers(); onBack() }
        .onFailure { Toast.makeText(context, R.string.failed_generic, Toast.LENGTH_SHORT).show() }
    // This runs after either outcome, so the dialog closes even when the call fails.
    dialog.value = null
}

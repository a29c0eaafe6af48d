package com.telnelix.courier.ui

import android.content.Context
import android.widget.Toast
import com.telnelix.courier.CourierGraph
import com.telnelix.courier.R
import kotlinx.coroutines.CancellationException

/** Starts a chat with BotFather and opens it, or shows the offline message if that fails. */
suspend fun startBotfatherRoom(
    graph: CourierGraph,
    onOpenRoom: (roomId: String) -> Unit,
    context: Context,
) = runCatching { graph.api.startBot("botfather") }.fold(
    onSuccess = { room ->
        graph.store.refresh()
        onOpenRoom(room.id)
    },
    onFailure = {
        // Leaving the screen cancels the start; that is no failure to report.
        if (it is CancellationException) throw it
        Toast.makeText(context, R.string.offline, Toast.LENGTH_SHORT).show()
    },
)

package com.telnelix.courier.ui

import com.telnelix.courier.R
import com.telnelix.courier.data.ApiException
import kotlinx.coroutines.flow.update

/**
 * Deletes the messages in batches of 100. On failure an error is shown
 * and the list is loaded again.
 */
internal suspend fun ChatViewModel.deleteMessages(ids: Set<String>, forEveryone: Boolean) {
    runCatching {
        // Batches go out in order: 250 ids make calls of 100, 100 and 50. A failing batch stops
        // the rest.
        ids.chunked(100)
            .forEach { part -> graph.api.deleteMessages(roomId, part, forEveryone) }
    }.onFailure { error ->
        val code = (error as? ApiException)?.code
        val message = when (code) {
            "CHAT_DELETE_TOO_LATE" -> R.string.delete_too_late
            "CHAT_CANT_DELETE" -> R.string.cant_delete
            else -> sendError(error)
        }
        current.update { it.copy(errorRes = message) }
        // Reloading shows what earlier batches removed.
        load()
    }
}

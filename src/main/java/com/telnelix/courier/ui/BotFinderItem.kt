/*
 * Puts the bot finder in a lazy-list row, giving it a callback that opens a bot's room by
 * username.
 */
package com.telnelix.courier.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.telnelix.courier.CourierGraph
import kotlinx.coroutines.CoroutineScope

/** Shows the bot finder, opening the room of the bot it finds. */
@Composable
fun LazyItemScope.BotFinderItem(
    scope: CoroutineScope,
    graph: CourierGraph,
    onOpenRoom: (roomId: String) -> Unit,
) {
    // Keyed on every captured value, so a new scope, graph or callback gives a new lambda.
    val open = remember(scope, graph, onOpenRoom) {
        { username: String, onFailed: () -> Unit ->
            openBotRoom(scope, graph, onOpenRoom, username, onFailed)
        }
    }
    BotFinder(open)
}

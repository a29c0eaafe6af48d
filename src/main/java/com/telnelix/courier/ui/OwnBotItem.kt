/*
 * Renders the own-bot row at an index and gives it an open action that is remembered per bot and
 * per input.
 */
package com.telnelix.courier.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.telnelix.courier.CourierGraph
import com.telnelix.courier.data.OwnBot
import kotlinx.coroutines.CoroutineScope

/** Shows one own-bot row with a remembered callback that opens its room. */
@Composable
fun LazyItemScope.OwnBotItem(
    items: List<OwnBot>,
    index: Int,
    scope: CoroutineScope,
    graph: CourierGraph,
    onOpenRoom: (roomId: String) -> Unit,
) {
    val bot = items[index]
    // Keying on the bot as well means a row that is reused for another bot gets a fresh action for
    // that bot.
    val open = remember(scope, graph, onOpenRoom, bot) {
        BotOpenAction(bot, scope, graph, onOpenRoom)
    }
    OwnBotRow(bot, open)
}

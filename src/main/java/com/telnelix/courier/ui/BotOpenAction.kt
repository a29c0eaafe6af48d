package com.telnelix.courier.ui

import com.telnelix.courier.CourierGraph
import com.telnelix.courier.data.OwnBot
import kotlinx.coroutines.CoroutineScope

/** Opens the room of one of the user's own bots. */
internal class BotOpenAction(
    private val bot: OwnBot,
    private val scope: CoroutineScope,
    private val graph: CourierGraph,
    private val onOpenRoom: (roomId: String) -> Unit,
) : () -> Unit {
    /**
     * The failure callback is omitted here, unlike the bot finder, which passes its own.
     */
    override fun invoke() = openBotRoom(scope, graph, onOpenRoom, bot.username)
}

package com.telnelix.courier.ui

import android.content.Context
import com.telnelix.courier.CourierGraph
import com.telnelix.courier.R
import com.telnelix.courier.data.ApiException
import com.telnelix.courier.data.BotProfile
import com.telnelix.courier.data.InlineButton
import com.telnelix.courier.data.InlineResult
import com.telnelix.courier.data.Message
import com.telnelix.courier.data.Poll
import com.telnelix.courier.data.ReplyButton
import com.telnelix.courier.data.ResultsButton
import com.telnelix.courier.data.Room
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Pins, polls, inline bots and mini apps of one chat. State lives in
 * [ChatUi]; this class fetches, sends and reports.
 */
class ChatExtras(
    private val graph: CourierGraph,
    private val roomId: String,
    private val scope: CoroutineScope,
    private val state: MutableStateFlow<ChatUi>,
    private val context: Context,
    private val selfId: () -> String,
    private val onSent: (Message) -> Unit,
    private val onError: (Throwable) -> Unit,
) {
    // Inline bots -----------------------------------------------------------

    // Bot profiles by username; failed lookups are kept as null.
    private val inlineBots = HashMap<String, BotProfile?>()
    private var inlineJob: Job? = null

    /**
     * Follow an inline query as it is typed.
     */
    fun onDraft(text: String) {
        // A whole-text match is needed, with one space after the name. For example "@PicBot
        // cats\ndogs" gives the username "picbot" and the query "cats\ndogs". "@ab x" fails
        // because a name needs 3 to 32 characters.
        val match = INLINE.matchEntire(text)
        val username = match?.groupValues?.get(1)?.lowercase()
        if (match == null || username == null || !username.endsWith("bot")) {
            closeInline()
            return
        }
        val query = match.groupValues[2]

        val current = state.value.inline
        // An unchanged draft keeps the running request rather than restarting the pause.
        if (current?.username == username && current.query == query) return

        // Only one query is pending at a time. Typing again within the pause cancels the delay, so
        // only the last draft is requested.
        inlineJob?.cancel()
        inlineJob = scope.launch {
            delay(INLINE_PAUSE_MS)
            val bot = inlineBot(username)
            val placeholder = bot?.inlinePlaceholder
            // An unknown bot, or one without an inline placeholder, hides the inline panel.
            if (bot == null || placeholder == null) {
                state.update { it.copy(inline = null) }
                return@launch
            }

            state.update {
                it.copy(
                    inline = InlineUi(bot.id, username, placeholder, query, loading = true, answer = it.inline?.answer),
                )
            }
            runCatching { graph.api.inlineQuery(username, query, roomId) }
                .onSuccess { answer ->
                    state.update {
                        val live = it.inline
                        // A request answers the draft it was sent for, not
                        // whatever the draft has become since.
                        if (live != null && live.username == username && live.query == query) {
                            it.copy(inline = live.copy(loading = false, answer = answer))
                        } else {
                            it
                        }
                    }
                }.onFailure {
                    // A failed query keeps the last answer and only stops the loading state.
                    state.update { it.copy(inline = it.inline?.copy(loading = false)) }
                }
        }
    }

    /** Bot profiles, looked up once per username. */
    private suspend fun inlineBot(username: String): BotProfile? {
        // The `in` check tells a cached null apart from a missing entry, so a failed or unknown
        // lookup is never retried while this object lives.
        if (username in inlineBots) return inlineBots[username]
        val bot = runCatching { graph.api.botProfile(username) }.getOrNull()
        inlineBots[username] = bot
        return bot
    }

    fun closeInline() {
        inlineJob?.cancel()
        if (state.value.inline == null) return
        state.update { it.copy(inline = null) }
    }

    /**
     * Send a chosen result. The draft is cleared before sending.
     */
    fun pickResult(result: InlineResult) {
        val inline = state.value.inline ?: return
        // The answer's query id is needed to send, so a result picked before any answer arrives is
        // ignored.
        val answer = inline.answer ?: return
        // Cancelling the pending query keeps a late answer from reopening the panel.
        closeInline()
        state.update { it.copy(draftRequest = "") }

        scope.launch {
            runCatching {
                // The room is fetched when the chat has not loaded it yet.
                val room = state.value.room ?: graph.api.room(roomId)
                if (room.kind == "DIRECT") {
                    // A direct room is end-to-end encrypted: only a location
                    // or an article text can be sent from here.
                    val latitude = result.lat
                    val longitude = result.lng
                    val text = result.messageText
                    when {
                        // A location wins over article text when a result carries both.
                        latitude != null && longitude != null -> {
                            graph.e2e.sendLocation(room, selfId(), latitude, longitude)
                        }
                        result.type == "ARTICLE" && text != null -> {
                            graph.e2e.sendText(room, selfId(), text)
                        }
                        else -> throw NotPrivate()
                    }
                } else {
                    // Other rooms let the server send the picked result.
                    graph.api.sendInlineResult(roomId, answer.queryId, result.id)
                }
            }.onSuccess { it?.let(onSent) }
                .onFailure { error ->
                    if (error is NotPrivate) {
                        // A result that cannot go end-to-end becomes a notice, not an error.
                        state.update { it.copy(note = context.getString(R.string.inline_not_private)) }
                    } else {
                        onError(error)
                    }
                }
        }
    }

    /** A tap on the button an inline answer was allowed to carry above itself. */
    fun pressResultsButton(button: ResultsButton) {
        val inline = state.value.inline ?: return
        val address = button.webAppUrl
        if (address != null) {
            // A mini app address wins over a start parameter. The inline panel stays open behind
            // the app.
            openWebApp(inline.botId, address, source = "INLINE", inlineQueryId = inline.answer?.queryId)
            return
        }
        val parameter = button.startParameter ?: return
        closeInline()
        state.update { it.copy(draftRequest = "") }
        scope.launch {
            runCatching {
                // The start command goes to the bot's own room, not to this chat.
                val room = graph.api.startBot(inline.username)
                graph.api.sendText(room.id, "/start $parameter")
            }.onSuccess {
                state.update { it.copy(note = context.getString(R.string.inline_bot_started, inline.username)) }
            }.onFailure { onError(it) }
        }
    }

    /** Prefill the draft with an inline query for the message's bot. */
    fun switchInline(message: Message, button: InlineButton) {
        scope.launch {
            val username =
                message.extras?.viaBot?.username
                    ?: runCatching { graph.api.botProfile(message.sender.id) }.getOrNull()?.username
                    ?: return@launch
            // A missing switch query still leaves "@name " with a trailing space. That matches the
            // inline pattern with an empty query, so the bot's default results are requested.
            state.update { it.copy(draftRequest = "@$username ${button.switchInline.orEmpty()}") }
        }
    }

    /** The composer has taken the prefilled text up. */
    fun draftApplied() = state.update { it.copy(draftRequest = null) }

    private class NotPrivate : Exception()

    // Mini apps -------------------------------------------------------------

    /**
     * Open the app behind the bot's menu button.
     */
    fun openMenuApp(bot: BotProfile) {
        val button = bot.menuButton ?: return
        openWebApp(bot.id, button.url, source = "MENU")
    }

    /** A tap on a button inside the chat. */
    fun openButtonApp(message: Message, button: InlineButton) {
        val url = button.webApp ?: return
        // A message sent via a bot opens that bot's app; otherwise the sender's.
        val botId = message.extras?.viaBot?.id ?: message.sender.id
        openWebApp(botId, url, source = "BUTTON", messageId = message.id)
    }

    /**
     * Open a reply keyboard button's app for the message that carried the
     * keyboard.
     */
    fun openKeyboardApp(holder: Message, key: ReplyButton) {
        val url = key.webApp ?: return
        // Unlike message buttons, a keyboard app always belongs to the keyboard message's sender.
        openWebApp(holder.sender.id, url, source = "KEYBOARD", messageId = holder.id, buttonText = key.text)
    }

    private fun openWebApp(
        botId: String,
        url: String,
        source: String,
        messageId: String? = null,
        inlineQueryId: String? = null,
        buttonText: String? = null,
    ) = scope.launch {
        runCatching { graph.api.openWebApp(botId, roomId, url, source, messageId, inlineQueryId) }
            .onSuccess { app ->
                state.update { it.copy(webApp = WebAppUi(app, messageId = messageId, buttonText = buttonText)) }
            }
            .onFailure { error ->
                // An unavailable mini app is shown as a notice, not an error.
                if ((error as? ApiException)?.code?.startsWith("BOT_WEBAPP") == true) {
                    state.update { it.copy(note = context.getString(R.string.webapp_unavailable)) }
                } else {
                    onError(error)
                }
            }
    }

    fun closeWebApp() = state.update { it.copy(webApp = null) }

    /** Data the app sends back for the button that opened it. */
    fun sendWebAppData(data: String) {
        val web = state.value.webApp ?: return
        val messageId = web.messageId
        val buttonText = web.buttonText
        // The app closes even when the data is then dropped.
        closeWebApp()
        // Data is only sent for an app opened from a button that allows it.
        if (!web.app.canSendData || messageId == null || buttonText == null || data.isEmpty()) return

        scope.launch {
            // Data is cut by UTF-16 characters, so 5000 characters send the first 4096.
            runCatching { graph.api.sendWebAppData(roomId, messageId, buttonText, data.take(MAX_WEBAPP_DATA)) }
                .onSuccess(onSent)
                .onFailure(onError)
        }
    }

    /** Let the app prefill an inline query in the draft. */
    fun webAppSwitchInline(query: String) {
        val web = state.value.webApp ?: return
        closeWebApp()
        state.update { it.copy(draftRequest = "@${web.app.bot.username} $query") }
    }

    // Pins ------------------------------------------------------------------

    fun loadPins() = scope.launch {
        // A failed load leaves the pins already shown in place.
        val stack = runCatching { graph.api.pins(roomId) }.getOrNull() ?: return@launch
        val pins =
            stack.pins.map { pin ->
                pin.copy(message = graph.e2e.open(pin.message))
            }
        state.update { it.copy(pins = stack.copy(pins = pins)) }
    }

    fun setPinned(message: Message, pinned: Boolean) = scope.launch {
        runCatching { graph.api.setPinned(roomId, message.id, pinned) }
            .onSuccess { loadPins() }
            .onFailure { onError(it) }
    }

    /** Whether the message is among the loaded pins. */
    fun isPinned(message: Message): Boolean = state.value.pins.pins.any { it.message.id == message.id }

    // Polls -----------------------------------------------------------------

    fun sendPoll(question: String, options: List<String>, multiple: Boolean, anonymous: Boolean) = scope.launch {
        runCatching { graph.api.sendPoll(roomId, question, options, multiple, anonymous) }
            .onSuccess { onSent(it) }
            .onFailure { onError(it) }
    }

    /** Shows the choice at once and restores the poll if the vote fails. */
    fun vote(message: Message, choices: List<Int>) {
        val before = message.poll ?: return
        // The earlier poll is taken from the passed message, not from state, and is restored if
        // the vote fails.
        setPoll(message.id, before.copy(mine = choices))
        scope.launch {
            runCatching { graph.api.vote(roomId, message.id, choices) }
                .onSuccess { setPoll(message.id, it) }
                .onFailure {
                    setPoll(message.id, before)
                    onError(it)
                }
        }
    }

    fun closePoll(message: Message) = scope.launch {
        runCatching { graph.api.closePoll(roomId, message.id) }
            .onSuccess { setPoll(message.id, it) }
            .onFailure { onError(it) }
    }

    /** A live poll update keeps the user's own choices. */
    fun livePoll(messageId: String, poll: Poll) {
        val before = state.value.messages.find { it.id == messageId }?.poll
        // A live update does not carry the user's choices, so they are kept. A message that is not
        // loaded gets none.
        setPoll(messageId, poll.copy(mine = before?.mine ?: emptyList()))
    }

    /**
     * Messages with another id, or no match at all, are left unchanged.
     */
    private fun setPoll(messageId: String, poll: Poll) =
        state.update { state ->
            state.copy(messages = state.messages.map { if (it.id == messageId) it.copy(poll = poll) else it })
        }

    private companion object {
        // An inline query: `@username query`.
        val INLINE = Regex("^@([A-Za-z][A-Za-z0-9_]{2,31}) (.*)$", RegexOption.DOT_MATCHES_ALL)

        // Pause before the first inline request, so fast typing queries once.
        const val INLINE_PAUSE_MS = 450L

        // Longer mini app data is cut to this length rather than refused.
        const val MAX_WEBAPP_DATA = 4096
    }
}

// Every room except a direct conversation takes polls.
fun Room.takesPolls(): Boolean = kind != "DIRECT"

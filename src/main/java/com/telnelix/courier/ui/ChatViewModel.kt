package com.telnelix.courier.ui

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telnelix.courier.CourierGraph
import com.telnelix.courier.R
import com.telnelix.courier.data.ApiException
import com.telnelix.courier.data.BotProfile
import com.telnelix.courier.data.CallbackAnswer
import com.telnelix.courier.data.Gift
import com.telnelix.courier.data.InlineButton
import com.telnelix.courier.data.Message
import com.telnelix.courier.data.Reaction
import com.telnelix.courier.data.Room
import com.telnelix.courier.live.Buzzer
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * One conversation. Loads the tail once, then stays live by listening to the
 * store.
 */
class ChatViewModel(
    private val graph: CourierGraph,
    private val roomId: String,
    context: Context,
) : ViewModel() {

    private val appContext = context.applicationContext

    /**
     * Starts from the store's snapshot, which may not hold this room yet.
     */
    private val current = MutableStateFlow(
        ChatUi(room = graph.store.rooms.value.firstOrNull { it.id == roomId }),
    )
    val ui: StateFlow<ChatUi> = current.asStateFlow()

    private val recorder = VoiceRecorder(appContext)
    val player = VoicePlayer(appContext)

    /** Callback answers that arrived before we knew the press's id. */
    private val earlyAnswers = LinkedHashMap<String, CallbackAnswer>()
    private val loadingBots = HashSet<String>()
    val waveforms = Waveforms(viewModelScope, ::voiceFile)
    val extras = ChatExtras(graph, roomId, viewModelScope, current, appContext, ::selfId, ::add, ::report)
    private var pendingTimeout: Job? = null
    /** The callback id of the press whose answer we are waiting for. */
    private var waitingFor: String? = null

    init {
        load()
        // Everything that makes the conversation move arrives through the
        // store, one listener per concern.
        viewModelScope.launch {
            graph.store.messages.collect { message ->
                // Messages for other rooms are dropped first, so they never reach the list, shake or gift.
                if (message.roomId != roomId) return@collect
                add(graph.e2e.open(message))
                // Own buzzes and gifts are still listed but trigger nothing.
                val theirs = !message.isMine(selfId())
                // Counting up makes each buzz a new state, even a repeat.
                if (message.kind == "BUZZ" && theirs) current.update { it.copy(shake = it.shake + 1) }
                if (message.kind == "GIFT" && theirs) current.update { it.copy(show = message) }
            }
        }
        viewModelScope.launch {
            graph.store.rooms.collect { rooms ->
                rooms.firstOrNull { it.id == roomId }?.let { room ->
                    current.update { it.copy(room = room) }
                    // Runs on every room emission; loadBots skips bots already loaded or in
                    // flight.
                    loadBots(room)
                }
            }
        }
        viewModelScope.launch {
            graph.store.roomChanges.collect { id ->
                if (id == roomId) reloadRoom()
            }
        }
        viewModelScope.launch {
            graph.store.edits.collect { raw ->
                opened(listOf(raw)).firstOrNull()?.let { replace(it) }
            }
        }
        viewModelScope.launch {
            graph.store.deletions.collect { (room, id) ->
                if (room != roomId) return@collect
                current.update {
                    // Returning the same state when the id is not shown leaves the flow value
                    // unchanged, so collectors see no new emission.
                    if (it.messages.none { m -> m.id == id }) it
                    else it.copy(messages = it.messages.filterNot { m -> m.id == id })
                }
            }
        }
        viewModelScope.launch {
            graph.store.answers.collect { (callbackId, answer) ->
                answered(callbackId, answer)
            }
        }
        viewModelScope.launch {
            graph.store.pollChanges.collect { (room, messageId, poll) ->
                // A live update keeps the user's own choices.
                if (room == roomId) extras.livePoll(messageId, poll)
            }
        }
        viewModelScope.launch {
            graph.store.pinChanges.collect { id ->
                if (id == roomId) extras.loadPins()
            }
        }
        viewModelScope.launch {
            graph.store.reactionChanges.collect { (room, messageId, reactions) ->
                if (room != roomId) return@collect
                setReactions(messageId, reactions)
            }
        }
        // Feed the waveforms of every voice note on screen.
        viewModelScope.launch {
            ui.collect { state -> state.messages.filter { it.kind == "VOICE" }.forEach(waveforms::request) }
        }
        viewModelScope.launch {
            // A message may have arrived while the socket was down.
            var wasUp = graph.socket.connected.value
            // The starting value seeds wasUp, so only a down-to-up change triggers a catch-up, not
            // the first emission.
            graph.socket.connected.collect { up ->
                if (up && !wasUp) catchUp()
                wasUp = up
            }
        }
    }

    fun load(): Job = viewModelScope.launch {
        // A retry clears an earlier failure.
        current.update { it.copy(loading = true, loadFailed = false) }
        runCatching { opened(graph.api.messages(roomId)) }
            .onSuccess { tail ->
                // Replace, not merge: a reopened room shows what the server holds.
                current.update { it.copy(messages = tail, loading = false, hasOlder = tail.size >= PAGE) }
                // Read is marked only after the tail actually loaded.
                graph.store.markRead(roomId)
            }
            .onFailure { error ->
                current.update { it.copy(loading = false, loadFailed = true, gone = isGone(error)) }
            }
        // The room, to title the screen, but only when we never had it.
        if (current.value.room == null) reloadRoom()
        extras.loadPins()
    }

    /** Older than anything shown yet. */
    fun loadOlder() {
        val state = current.value
        // Nothing is fetched when there is no older page, a fetch is already running, or there is
        // no message to anchor on.
        if (!state.hasOlder || state.loadingOlder || state.messages.isEmpty()) return
        current.update { it.copy(loadingOlder = true) }
        viewModelScope.launch {
            val older = runCatching {
                // The oldest shown message's id anchors the page.
                opened(graph.api.messages(roomId, state.messages.first().id))
            }.getOrNull()
            current.update { ui ->
                if (older == null) return@update ui.copy(loadingOlder = false)
                // Pages can overlap what is shown, so ids already on screen are dropped.
                val known = ui.messages.map { it.id }.toHashSet()
                val fresh = older.filter { it.id !in known }
                ui.copy(
                    messages = fresh + ui.messages,
                    hasOlder = older.size >= PAGE,
                    loadingOlder = false,
                )
            }
        }
    }

    fun sendText(text: String) {
        // Blank input is not sent; the trimmed text, capped at 4,000 characters, is what goes out.
        val trimmed = text.trim().take(MAX_TEXT)
        if (trimmed.isEmpty()) return
        send {
            val room = privateRoom()
            if (room != null) {
                // A null from the sealed path falls through to the plain send.
                graph.e2e.sendText(room, selfId(), trimmed)
                    ?.let { return@send it }
            }
            graph.api.sendText(roomId, trimmed)
        }
    }

    fun buzz() = viewModelScope.launch {
        runCatching { graph.api.buzz(roomId) }
            .onSuccess { message ->
                add(message)
                // A counter, not a flag, so every buzz changes the state, even two in a row.
                current.update { it.copy(shake = it.shake + 1) }
                Buzzer.play(appContext)
            }
            .onFailure { error ->
                if (error is ApiException && error.code == "CHAT_BUZZ_TOO_SOON") {
                    current.update { it.copy(error = R.string.buzz_too_soon) }
                } else {
                    report(error)
                }
            }
    }

    /** Sends a gift. It costs rewards, so a shortfall gets its own message. */
    fun sendGift(gift: Gift) = viewModelScope.launch {
        runCatching { graph.api.sendGift(roomId, gift.id) }
            .onSuccess { message ->
                add(message)
                // Remembered until the sheet has shown it.
                current.update { it.copy(show = message) }
            }
            .onFailure { error ->
                if (error is ApiException && error.code == "REWARDS_NOT_ENOUGH") {
                    current.update { it.copy(error = R.string.gift_not_enough) }
                } else {
                    report(error)
                }
            }
    }

    /** The sheet has shown the sent gift. */
    fun showDone() { current.update { it.copy(show = null) } }

    fun sendPhoto(uri: Uri) = send {
        // Reported through sendError as photo_failed.
        val bytes = preparePhoto(appContext, uri) ?: throw PhotoUnreadable()
        // In a direct room the photo is sealed before it leaves.
        val room = privateRoom()
        if (room != null) {
            graph.e2e.sendMedia(room, selfId(), "IMAGE", bytes, null)
                ?.let { return@send it }
        }
        graph.api.sendMedia(roomId, "IMAGE", bytes, "image/jpeg")
    }

    fun sendLocation() = send {
        // Reported through sendError as location_failed.
        val point = currentLocation(appContext) ?: throw NoLocation()
        // In a direct room the location is sealed too.
        val room = privateRoom()
        if (room != null) {
            graph.e2e.sendLocation(room, selfId(), point.latitude, point.longitude)
                ?.let { return@send it }
        }
        graph.api.sendLocation(roomId, point.latitude, point.longitude)
    }

    fun startRecording() {
        if (current.value.recordingSince != null) return
        // Recording takes the phone away from anything playing.
        player.release()
        if (recorder.start()) {
            current.update { it.copy(recordingSince = System.currentTimeMillis()) }
        } else {
            current.update { it.copy(error = R.string.voice_failed) }
        }
    }

    fun finishRecording(keep: Boolean) {
        if (current.value.recordingSince == null) return
        // Cleared first, so a second call returns at the guard above.
        current.update { it.copy(recordingSince = null) }
        if (!keep) {
            recorder.cancel()
            return
        }
        val voice = recorder.stop()
        if (voice == null) {
            current.update { it.copy(error = R.string.voice_too_short) }
            return
        }
        send {
            try {
                // File reading stays off the main thread.
                val bytes = withContext(Dispatchers.IO) { voice.first.readBytes() }
                val room = privateRoom()
                if (room != null) {
                    graph.e2e.sendMedia(room, selfId(), "VOICE", bytes, voice.second)
                        ?.let { return@send it }
                }
                graph.api.sendMedia(roomId, "VOICE", bytes, "audio/mp4", voice.second)
            } finally {
                // Runs on success, on failure and on the return from the sealed path, so
                // recordings never pile up on disk.
                voice.first.delete()
            }
        }
    }

    fun toggleVoice(message: Message) {
        val id = message.mediaId ?: return
        if (message.sealed == null) {
            // Plain media streams by URL with auth headers. Sealed media plays from a local file,
            // which needs no headers.
            player.toggle(id, graph.api.mediaUrl(id), graph.api.authHeaders())
        } else {
            viewModelScope.launch {
                val file = graph.e2e.mediaFile(message)
                if (file == null) current.update { it.copy(error = R.string.locked_message) }
                else player.toggle(id, Uri.fromFile(file).toString(), emptyMap())
            }
        }
    }

    /** A note's file, cached after the first download. Null when it cannot be had. */
    private suspend fun voiceFile(message: Message): File? {
        // Sealed media comes only from the private path, never from this cache.
        if (message.sealed != null) return graph.e2e.mediaFile(message)
        val id = message.mediaId ?: return null
        val dir = File(appContext.cacheDir, "voice").apply { mkdirs() }
        val file = File(dir, id)
        // An empty file is fetched again rather than served.
        if (file.exists() && file.length() > 0) return file
        val bytes = graph.api.mediaBytes(id)
        withContext(Dispatchers.IO) { file.writeBytes(bytes) }
        return file
    }

    /** The media's URL, with the query a sealed message needs to be read. */
    fun mediaUrl(mediaId: String): String {
        val url = graph.api.mediaUrl(mediaId)
        val message = current.value.messages.firstOrNull { it.mediaId == mediaId }
        // With no message on screen for this id, or no query for it, the plain URL is returned.
        val query = message?.let { graph.e2e.mediaQuery(it) } ?: return url
        return "$url?$query"
    }

    fun errorShown() { current.update { it.copy(error = null) } }

    /** Opens the chat with a bot: the command, sent like any other message. */
    fun startBot() = sendText("/start")

    /** A press is remembered until it is answered or times out. */
    fun pressButton(message: Message, button: InlineButton) {
        // Kinds are tried in order, web app, inline switch, link, callback data, and the first one
        // the button has wins. A button with none of them does nothing.
        if (button.webApp != null) {
            extras.openButtonApp(message, button)
            return
        }
        if (button.switchInline != null) {
            extras.switchInline(message, button)
            return
        }
        button.url?.let { url ->
            current.update { it.copy(link = url) }
            return
        }
        val data = button.data ?: return
        // Only one press waits at a time; pressing another data button while one is pending does
        // nothing.
        if (current.value.pending != null) return
        current.update { it.copy(pending = PendingButton(message.id, data)) }
        pendingTimeout?.cancel()
        // After 10 seconds without an answer the press is dropped, so a lost answer cannot keep
        // buttons locked.
        pendingTimeout = viewModelScope.launch {
            delay(ANSWER_WAIT_MS)
            waitingFor = null
            current.update { it.copy(pending = null) }
        }
        viewModelScope.launch {
            runCatching { graph.api.pressButton(roomId, message.id, data) }
                .onSuccess { pressed ->
                    // Usually the answer arrives first, over the socket, and
                    // already holds the message we are waiting on. If the
                    // bot is slow instead, the answer will find us by id.
                    val answer = pressed.answer
                        ?: synchronized(earlyAnswers) { earlyAnswers.remove(pressed.callbackId) }
                    // Forced, since waitingFor still holds nothing for this press; answered() then
                    // clears the pending state and the timer.
                    if (answer != null) answered(pressed.callbackId, answer, forced = true)
                    else waitingFor = pressed.callbackId
                }
                .onFailure { error ->
                    pendingTimeout?.cancel()
                    // A press that failed will not be answered. Do not wait
                    // out the timer.
                    val gone = error is ApiException && error.code == "BOT_BUTTON_GONE"
                    current.update {
                        it.copy(
                            pending = null,
                            error = if (gone) R.string.bot_button_gone else sendError(error),
                        )
                    }
                }
        }
    }

    fun openLink(url: String) {
        current.update { it.copy(link = url) }
    }

    fun botAnswerShown() {
        current.update { it.copy(note = null, alert = null) }
    }

    fun linkHandled() { current.update { it.copy(link = null) } }

    private fun answered(callbackId: String, answer: CallbackAnswer, forced: Boolean = false) {
        // An answer the press response brought itself is passed with forced, because waitingFor is
        // not set yet at that point and the id check would otherwise hold it as early.
        if (!forced && callbackId != waitingFor) {
            // Not ours yet — hold it a while: the answer can outrun the
            // response that tells us the press's id.
            // Bounded so other traffic cannot grow it forever.
            synchronized(earlyAnswers) {
                earlyAnswers[callbackId] = answer
                // Keeps at most 8 held answers. A LinkedHashMap iterates in insertion order, so
                // the first key is the oldest: a ninth answer evicts the one that came first.
                while (earlyAnswers.size > 8) earlyAnswers.remove(earlyAnswers.keys.first())
            }
            return
        }
        waitingFor = null
        pendingTimeout?.cancel()
        // Blank text counts as none. It becomes a note or an alert depending on showAlert, and the
        // other one keeps its value.
        val text = answer.text?.takeIf { it.isNotBlank() }
        current.update {
            it.copy(
                pending = null,
                note = if (!answer.showAlert) text else it.note,
                alert = if (answer.showAlert) text else it.alert,
                link = answer.url ?: it.link,
            )
        }
    }

    private fun loadBots(room: Room) {
        for (member in room.members) {
            // Bots already loaded are skipped.
            if (!member.bot || member.id in current.value.bots) continue
            // Claimed before the request leaves: the room arrives again on
            // every membership change, and each bot needs fetching once.
            if (!loadingBots.add(member.id)) continue
            viewModelScope.launch {
                runCatching { graph.api.botProfile(member.id) }
                    .onSuccess { bot -> current.update { it.copy(bots = it.bots + (bot.id to bot)) } }
                    // Forget on failure, or the bot is never fetched again
                    // for the rest of the session over one dropped request.
                    .onFailure { loadingBots.remove(member.id) }
            }
        }
    }

    /**
     * Null when the profile has no photo. The URL is built from the bot's id, not the photo id.
     */
    fun botPhotoUrl(profile: BotProfile): String? = profile.photoId?.let { graph.api.botPhotoUrl(profile.id) }

    override fun onCleared() {
        // Stops any recording in progress and frees the player with the screen.
        recorder.cancel()
        player.release()
        // Only clear it if it is still ours: opening the next room may have
        // already claimed the field before this one shuts down.
        if (graph.store.openRoomId.value == roomId) {
            graph.store.openRoomId.value = null
        }
    }

    fun onScreen(visible: Boolean) {
        // When hidden, the field is cleared only if it still names this room. Another room's claim
        // is kept.
        graph.store.openRoomId.value = if (visible) roomId else graph.store.openRoomId.value.takeIf { it != roomId }
        if (visible) graph.store.markRead(roomId)
    }

    fun react(message: Message, emoji: String?) {
        if (emoji == null) return
        val self = selfId()
        // The copy on screen is preferred, because the caller's message may hold reactions from
        // before an earlier toggle.
        val reactions = (
            current.value.messages.firstOrNull { it.id == message.id }?.reactions
                ?: message.reactions
        )
        // A reaction counts as ours only when emoji, type COURIER and our id all match.
        val mine = reactions.any { it.emoji == emoji && it.type == "COURIER" && it.id == self }

        // Optimistic: the reaction is ours, it should appear now. The
        // server's answer lands on top of this.
        val next = if (mine) {
            reactions.filterNot { it.emoji == emoji && it.type == "COURIER" && it.id == self }
        } else reactions + Reaction(emoji, "COURIER", self)
        // The server's list replaces this one on success.
        setReactions(message.id, next)

        viewModelScope.launch {
            runCatching { graph.api.toggleReaction(roomId, message.id, emoji) }
                .onSuccess { setReactions(message.id, it) }
                .onFailure { report(it) }
        }
    }

    /** Carries a message to another room. Private traffic is opened before
     *  it leaves — the server relays ciphertext without our key, so
     *  forwarding one as is forwards nothing. */
    fun forward(message: Message, target: Room) = viewModelScope.launch {
        val outcome = runCatching {
            val opened = graph.e2e.open(message)
            // Sealed messages and direct targets are re-sent as new content; the server-side
            // forward is used only for unsealed messages into non-direct rooms.
            if (opened.sealed == null && target.kind != "DIRECT") {
                return@runCatching graph.api.forward(target.id, roomId, message.id)
            }
            val private = target.takeIf { it.kind == "DIRECT" }
            when (opened.kind) {
                "TEXT" -> {
                    val text = opened.text ?: throw CantForward()
                    private?.let { graph.e2e.sendText(it, selfId(), text) }
                        ?: graph.api.sendText(target.id, text, forwarded = true)
                }
                "LOCATION" -> {
                    val lat = opened.lat ?: throw CantForward()
                    val lng = opened.lng ?: throw CantForward()
                    private?.let { graph.e2e.sendLocation(it, selfId(), lat, lng) }
                        ?: graph.api.sendLocation(target.id, lat, lng, forwarded = true)
                }
                "IMAGE", "VOICE" -> {
                    val mediaId = opened.mediaId ?: throw CantForward()
                    val bytes = if (opened.sealed != null) {
                        graph.e2e.mediaFile(opened)?.readBytes() ?: throw CantForward()
                    } else {
                        graph.api.mediaBytes(mediaId)
                    }
                    val voice = opened.kind == "VOICE"
                    private?.let { graph.e2e.sendMedia(it, selfId(), opened.kind, bytes, opened.durationMs) }
                        ?: graph.api.sendMedia(
                            target.id, opened.kind, bytes, if (voice) "audio/mp4" else "image/jpeg", opened.durationMs,
                        )
                }
                else -> throw CantForward()
            }
        }
        outcome.onSuccess {
            current.update { it.copy(note = appContext.getString(R.string.forwarded_done)) }
        }.onFailure { failure ->
            if (failure is CantForward) {
                current.update { it.copy(note = appContext.getString(R.string.cant_forward)) }
            } else report(failure)
        }
    }

    /** Removes the messages from the screen at once, then from the server. */
    fun delete(ids: Set<String>, forEveryone: Boolean) {
        if (ids.isEmpty()) return
        // Removed before the server confirms.
        current.update { ui -> ui.copy(messages = ui.messages.filterNot { it.id in ids }) }
        viewModelScope.launch {
            runCatching {
                // At most 100 ids per request. 250 ids make three calls of 100, 100 and 50. A
                // failing chunk stops the rest, and earlier chunks stay deleted.
                ids.chunked(MAX_DELETE).forEach { graph.api.deleteMessages(roomId, it, forEveryone) }
            }.onFailure { error ->
                val message = when ((error as? ApiException)?.code) {
                    "CHAT_DELETE_TOO_LATE" -> R.string.delete_too_late
                    "CHAT_CANT_DELETE" -> R.string.cant_delete
                    else -> sendError(error)
                }
                current.update { it.copy(error = message) }
                // Reloading shows what earlier chunks removed and brings back the rest.
                load()
            }
        }
    }

    private fun setReactions(messageId: String, reactions: List<Reaction>) {
        current.update { ui ->
            ui.copy(messages = ui.messages.map { if (it.id == messageId) it.copy(reactions = reactions) else it })
        }
    }

    /**
     * A moderation refusal belongs on screen, where a word can be changed and
     * sent again, not flashed past as a toast that answers nothing.
     */
    private fun report(error: Throwable) =
        if (error is ApiException && (error.code == "CHAT_SPAM" || error.code == "CHAT_MUTED")) {
            // The server's own wording is shown as a note.
            current.update { it.copy(sending = false, note = error.message) }
        } else {
            current.update { it.copy(sending = false, error = sendError(error)) }
        }

    private fun send(block: suspend () -> Message): Job = viewModelScope.launch {
        current.update { it.copy(sending = true) }
        runCatching { block() }
            .onSuccess {
                // The publish may land first and have added it already.
                add(it)
                current.update { ui -> ui.copy(sending = false) }
            }
            .onFailure { report(it) }
    }

    private fun replace(edited: Message) {
        current.update { ui ->
            ui.copy(messages = ui.messages.map { if (it.id == edited.id) edited else it })
        }
    }

    /** Idempotent: a send returns through the normal publish as well. */
    private fun add(message: Message) {
        current.update { ui ->
            if (ui.messages.any { it.id == message.id }) ui
            else ui.copy(messages = (ui.messages + message).sortedBy { it.id })
        }
    }

    /**
     * Opens what can be opened and leaves the rest sealed, which the bubble
     * renders as a message it cannot read rather than one that is not there.
     */
    private suspend fun opened(page: List<Message>): List<Message> = page.map { graph.e2e.open(it) }

    private fun selfId(): String = graph.sessions.session.value?.courier?.id.orEmpty()

    /** The room, for the private path to reach its members' keys. Null unless direct. */
    private suspend fun privateRoom(): Room? {
        // Already known: no round trip.
        current.value.room?.let { return it.takeIf { r -> r.kind == "DIRECT" } }
        val room = graph.api.room(roomId)
        // Stored, so the next send skips the request.
        current.update { it.copy(room = room) }
        return room.takeIf { r -> r.kind == "DIRECT" }
    }

    /** Fetches the latest page and adds whatever is not shown yet. */
    private suspend fun catchUp() {
        // A failed fetch is dropped silently; the next reconnect tries again.
        val page = runCatching { opened(graph.api.messages(roomId)) }.getOrNull() ?: return
        page.forEach { add(it) }
    }

    private suspend fun reloadRoom() {
        runCatching { graph.api.room(roomId) }
            .onSuccess { room -> current.update { it.copy(room = room, gone = false) } }
            .onFailure { error ->
                if (isGone(error)) current.update { it.copy(gone = true) }
            }
    }

    /**
     * A 404 from the API means the room no longer exists for us.
     */
    private fun isGone(error: Throwable): Boolean = error is ApiException && error.status == 404

    /**
     * Order matters: codes are checked before status. An ApiException with CHAT_READ_ONLY and
     * status 404 shows read_only, not room_gone. The generic ApiException case must stay below
     * every ApiException case.
     */
    private fun sendError(error: Throwable): Int = when {
        error is PhotoUnreadable -> R.string.photo_failed
        error is NoLocation -> R.string.location_failed
        error is ApiException && error.code == "CHAT_READ_ONLY" -> R.string.read_only
        error is ApiException && error.code == "CHAT_PEER_NO_KEY" -> R.string.peer_needs_update
        error is ApiException && error.status == 404 -> R.string.room_gone
        error is ApiException && error.status == 429 -> R.string.too_fast
        error is ApiException -> R.string.send_failed
        error is IOException -> R.string.offline
        else -> R.string.send_failed
    }

    private class CantForward : Exception()

    private class NoLocation : Exception()

    private class PhotoUnreadable : Exception()

    private companion object {
        /**
         * How long a button press waits for its answer.
         */
        const val ANSWER_WAIT_MS = 10_000L
        /**
         * Most ids sent in one delete request.
         */
        const val MAX_DELETE = 100
        const val MAX_TEXT = 4000
        /**
         * Messages per page; a full page means older ones may exist.
         */
        const val PAGE = 50
    }
}

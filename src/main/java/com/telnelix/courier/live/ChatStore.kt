package com.telnelix.courier.live

import com.telnelix.courier.data.CallbackAnswer
import com.telnelix.courier.data.ChatServer
import com.telnelix.courier.data.CourierApi
import com.telnelix.courier.data.LastMessage
import com.telnelix.courier.data.Message
import com.telnelix.courier.data.Poll
import com.telnelix.courier.data.Reaction
import com.telnelix.courier.data.Room
import com.telnelix.courier.data.ServerChannel
import com.telnelix.courier.data.Typist
import com.telnelix.courier.data.VoicePerson
import com.telnelix.courier.e2e.E2e
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Live chat state fed by the shared socket: rooms, servers, presence, typing and
 * message events.
 */
class ChatStore(
    private val api: CourierApi,
    private val socket: ChatSocket,
    private val json: Json,
    private val scope: CoroutineScope,
    /** Read live, not captured: null while signed out. */
    private val selfId: () -> String?,
    private val e2e: E2e,
) {
    private val roomList = MutableStateFlow<List<Room>>(emptyList())

    /** The chat list, sorted, with each room's last message preview already opened. */
    val rooms: StateFlow<List<Room>> = roomList.asStateFlow()

    private val onlineIds = MutableStateFlow<Set<String>>(emptySet())

    /** Which people the server currently holds a socket open for — not locally known ones. */
    val online: StateFlow<Set<String>> = onlineIds.asStateFlow()

    /** Every message received, in arrival order, across all rooms. */
    private val newMessages = MutableSharedFlow<Message>(extraBufferCapacity = 64)
    /**
     * There is no replay: a collector only sees messages emitted after it subscribes. tryEmit
     * never suspends. Once a slow collector leaves 64 items undelivered, it returns false and the
     * message is lost. Every SharedFlow here follows the same rule with its own capacity.
     */
    val messages: SharedFlow<Message> = newMessages.asSharedFlow()

    /** A message whose text was corrected. */
    private val editedMessages = MutableSharedFlow<Message>(extraBufferCapacity = 32)
    val edits: SharedFlow<Message> = editedMessages.asSharedFlow()

    /** A message the server removed: `roomId` to `messageId`. */
    private val deletedMessages = MutableSharedFlow<Pair<String, String>>(extraBufferCapacity = 32)
    val deletions: SharedFlow<Pair<String, String>> = deletedMessages.asSharedFlow()

    /** The answer to a button we pressed: callback id to answer. */
    private val buttonAnswers = MutableSharedFlow<Pair<String, CallbackAnswer>>(extraBufferCapacity = 8)
    val answers: SharedFlow<Pair<String, CallbackAnswer>> = buttonAnswers.asSharedFlow()

    /** A message's reactions changed: `roomId`, `messageId`, the **complete new list**. */
    private val reactionEvents = MutableSharedFlow<Triple<String, String, List<Reaction>>>(extraBufferCapacity = 32)
    val reactionChanges: SharedFlow<Triple<String, String, List<Reaction>>> = reactionEvents.asSharedFlow()

    /** A poll's tallies moved: `roomId`, `messageId`, the whole poll. */
    private val pollEvents = MutableSharedFlow<Triple<String, String, Poll>>(extraBufferCapacity = 32)
    val pollChanges: SharedFlow<Triple<String, String, Poll>> = pollEvents.asSharedFlow()

    /** A room's **pins** moved: the room whose pins to fetch. */
    private val pinEvents = MutableSharedFlow<String>(extraBufferCapacity = 16)
    val pinChanges: SharedFlow<String> = pinEvents.asSharedFlow()

    /** Our **balance** moved. There is no payload to carry. */
    private val walletEvents = MutableSharedFlow<Unit>(extraBufferCapacity = 8)
    val walletChanges: SharedFlow<Unit> = walletEvents.asSharedFlow()

    /** A room appeared, changed or was removed, by **id**. */
    private val changedRooms = MutableSharedFlow<String>(extraBufferCapacity = 16)
    val roomChanges: SharedFlow<String> = changedRooms.asSharedFlow()

    /**
     * The room the user is looking at, if any.
     *
     * A message in it does not count as unread.
     */
    val openRoomId = MutableStateFlow<String?>(null)

    private val typists = MutableStateFlow<Map<String, Typist>>(emptyMap())

    /** Who is writing where, across every room at once. */
    val typing: StateFlow<Map<String, Typist>> = typists.asStateFlow()

    /** Each expiry job, so a new TYPING frame replaces one rather than piling up. */
    private val typingExpiry = mutableMapOf<String, Job>()

    /** Serializes room refreshes. */
    private val refreshing = Mutex()

    /** The community list, as the server returns it. */
    private val serverList = MutableStateFlow<List<ChatServer>>(emptyList())
    val servers: StateFlow<List<ChatServer>> = serverList.asStateFlow()

    /** Emits the server id whenever one changes *remotely*. */
    private val changedServers = MutableSharedFlow<String>(extraBufferCapacity = 16)
    val serverChanges: SharedFlow<String> = changedServers.asSharedFlow()

    /** **Who is in each voice room**, by room id. */
    private val voiceRooms = MutableStateFlow<Map<String, List<VoicePerson>>>(emptyMap())
    val voice: StateFlow<Map<String, List<VoicePerson>>> = voiceRooms.asStateFlow()

    /** **Our** channels, flat — derived from the server list on every server refresh. */
    @Volatile var channelIds: Set<String> = emptySet()
        private set

    private val refreshingServers = Mutex()

    init {
        scope.launch {
            socket.frames.collect { frame ->
                when (frame["type"]?.jsonPrimitive?.content) {
                    "MESSAGE" -> frame["message"]?.let {
                        // A message frame that fails to decode is dropped without notice.
                        val sealed = runCatching { json.decodeFromJsonElement(Message.serializer(), it) }
                            .getOrNull() ?: return@let
                        // Opened before onMessage, so everything downstream works with clear text.
                        // Opened here in the collector, so messages go on in arrival order.
                        onMessage(e2e.open(sealed))
                    }

                    // A room appeared, changed or was removed: refetch the list rather than
                    // apply the frame in place.
                    "ROOM", "ROOM_REMOVED" -> {
                        // The id is emitted before the list is refetched, so a collector that
                        // reads rooms at once may still see the old list.
                        frame["roomId"]?.jsonPrimitive?.content?.let { changedRooms.tryEmit(it) }
                        scope.launch { refresh() }
                    }

                    "RECEIPT" -> frame["roomId"]?.jsonPrimitive?.content?.let {
                        scope.launch { onReceipt(it) }
                    }

                    "MESSAGE_EDITED" -> frame["message"]?.let {
                        val message = runCatching { json.decodeFromJsonElement(Message.serializer(), it) }
                            .getOrNull() ?: return@let

                        // Emitted as well as refetched: a refetch serves the *preview*, which
                        // says what the newest message says, not which message was edited.
                        editedMessages.tryEmit(message)
                        scope.launch { onReceipt(message.roomId) }
                    }

                    "MESSAGE_DELETED" -> frame["roomId"]?.let { room ->
                        val roomId = room.jsonPrimitive.content
                        // A deletion without messageId is dropped, and its room is not refetched
                        // either.
                        val messageId = frame["messageId"]?.jsonPrimitive?.content ?: return@let
                        deletedMessages.tryEmit(roomId to messageId)
                        scope.launch { onReceipt(roomId) }
                    }

                    "HELLO" -> {
                        // The full set, once, because someone may have come online before
                        // this socket opened — after that there are only deltas.
                        val ids = frame["online"]
                            ?.let { runCatching { it.jsonArray.map { id -> id.jsonPrimitive.content }.toSet() }.getOrNull() }
                            ?: emptySet()
                        // The set is replaced, not merged, so a missing or malformed list leaves
                        // nobody online.
                        onlineIds.value = ids

                        // Same, for voice.
                        val rooms = frame["voice"]
                            ?.let { runCatching { it.jsonArray.associate { room ->
                                val o = room.jsonObject
                                // One entry without roomId fails the whole runCatching, so the
                                // voice map becomes empty rather than partial. A repeated roomId
                                // keeps its last entry.
                                o["roomId"]!!.jsonPrimitive.content to peopleOf(o["people"])
                            } }.getOrNull() }
                            ?: emptyMap()
                        voiceRooms.value = rooms
                    }

                    "VOICE_STATE" -> {
                        // return@collect ends handling of this frame only, and the collector goes
                        // on with the next one.
                        val room = frame["roomId"]?.jsonPrimitive?.content ?: return@collect
                        val people = peopleOf(frame["people"])

                        // Whole state, so sending it twice changes nothing.
                        voiceRooms.update { map -> if (people.isEmpty()) map - room else map + (room to people) }
                    }

                    "PRESENCE" -> {
                        val id = frame["courierId"]?.jsonPrimitive?.content ?: return@collect
                        val online = frame["online"]?.jsonPrimitive?.booleanOrNull ?: return@collect

                        // Adding to or removing from a set is idempotent, so repeated PRESENCE
                        // frames change nothing.
                        onlineIds.update { if (online) it + id else it - id }
                    }

                    "POLL" -> {
                        val roomId = frame["roomId"]?.jsonPrimitive?.content ?: return@collect
                        val id = frame["messageId"]?.jsonPrimitive?.content ?: return@collect
                        val poll = frame["poll"]
                            ?.let { runCatching { json.decodeFromJsonElement(Poll.serializer(), it) }.getOrNull() }
                            ?: return@collect
                        pollEvents.tryEmit(Triple(roomId, id, poll))
                    }

                    "PINS" -> {
                        val roomId = frame["roomId"]?.jsonPrimitive?.content ?: return@collect
                        pinEvents.tryEmit(roomId)
                    }

                    "WALLET" -> walletEvents.tryEmit(Unit)

                    "CALLBACK_ANSWER" -> {
                        val id = frame["callbackId"]?.jsonPrimitive?.content ?: return@collect
                        buttonAnswers.tryEmit(id to CallbackAnswer(
                            text = frame["text"]?.jsonPrimitive?.contentOrNull,
                            showAlert = frame["showAlert"]?.jsonPrimitive?.booleanOrNull == true,
                            url = frame["url"]?.jsonPrimitive?.contentOrNull,
                        ))
                    }

                    "MESSAGE_REACTION" -> {
                        val roomId = frame["roomId"]?.jsonPrimitive?.content ?: return@collect
                        val id = frame["messageId"]?.jsonPrimitive?.content ?: return@collect

                        // Missing array and empty array are the same thing here: no reactions.
                        val reactions = frame["reactions"]
                            ?.let { runCatching { json.decodeFromJsonElement(ListSerializer(Reaction.serializer()), it) }.getOrNull() }
                            ?: emptyList()
                        reactionEvents.tryEmit(Triple(roomId, id, reactions))
                    }

                    "TYPING" -> {
                        val roomId = frame["roomId"]?.jsonPrimitive?.content ?: return@collect
                        val from = frame["from"] ?: return@collect
                        // A "from" that is not a JSON object drops the frame.
                        val who = runCatching { from.jsonObject }.getOrNull() ?: return@collect
                        val id = who["id"]?.jsonPrimitive?.content ?: return@collect

                        // Only our own echo is skipped.
                        if (id == selfId()) return@collect

                        // A missing name becomes "". The fourth argument is true only for a type
                        // of exactly ADMIN.
                        val typist = Typist(
                            roomId,
                            id,
                            who["name"]?.jsonPrimitive?.content.orEmpty(),
                            who["type"]?.jsonPrimitive?.content == "ADMIN",
                        )
                        // There is one typist per room, so a second person typing in the same room
                        // replaces the first.
                        typists.update { it + (roomId to typist) }

                        typingExpiry.remove(roomId)?.cancel()
                        typingExpiry[roomId] = scope.launch {
                            // The timer restarts per room. TYPING frames for one room at 0 ms and
                            // 3000 ms cancel the first timer, so the indicator clears at 8000 ms,
                            // not at 5000 ms.
                            delay(TYPING_SHOWN_MS)
                            typists.update { it - roomId }
                        }
                    }

                    "SERVER" -> {
                        // The id is emitted before the refetch, so servers may still hold the old
                        // list when a collector reacts.
                        frame["serverId"]?.jsonPrimitive?.content?.let(changedServers::tryEmit)
                        scope.launch { refreshServers() }
                    }
                }
            }
        }

        // On every (re)connect, fetch what may have been missed while offline.
        scope.launch {
            // Every true value from connected triggers both fetches in turn; refreshServers starts
            // only after refresh has returned.
            socket.connected.filter { it }.collect {
                refresh()
                refreshServers()
            }
        }
    }

    /** Loads the community list. Safe to call while signed out — there is nothing to fetch then. */
    suspend fun refreshServers(): Result<List<ChatServer>> = refreshingServers.withLock {
        // withLock is inline, so this return leaves refreshServers itself, and the mutex is still
        // released on the way out.
        if (selfId() == null) return Result.success(emptyList())

        // A failure keeps the previous servers and channelIds and is handed back in the Result.
        runCatching { api.servers() }.onSuccess {
            serverList.value = it
            // This is derived on each successful fetch: servers with channels [a, b] and [c] give
            // {a, b, c}. It is volatile so that other coroutines and threads read the newest set.
            channelIds = it.flatMap { server -> server.channels.map(ServerChannel::id) }.toSet()
        }
    }

    suspend fun refresh(): Result<List<Room>> = refreshing.withLock {
        // Nothing to fetch while signed out.
        if (selfId() == null) return Result.success(emptyList())

        // Previews are opened before sorting, so the list only ever holds plain text.
        runCatching { api.rooms().map { e2e.openPreview(it) } }.onSuccess {
            // Active rooms come first because false sorts before true. Within each group, a null
            // lastMessageAt sorts last. sortedWith is stable, so ties keep their fetched order.
            roomList.value = sorted(it)
        }
    }

    /** Applied locally at once; the server's answer replaces it, and a failure refetches the list. */
    fun setPrefs(roomId: String, archived: Boolean? = null, favorite: Boolean? = null) {
        roomList.update { rooms ->
            rooms.map {
                // A null argument leaves that flag unchanged.
                if (it.id == roomId) it.copy(archived = archived ?: it.archived, favorite = favorite ?: it.favorite) else it
            }
        }

        scope.launch {
            // On success the server's room is swapped in whole. On failure, refresh() replaces the
            // list, which also drops the optimistic change.
            runCatching { e2e.openPreview(api.setPrefs(roomId, archived, favorite)) }
                .onSuccess { room -> roomList.update { rooms -> rooms.map { if (it.id == roomId) room else it } } }
                .onFailure { refresh() }
        }
    }

    /** Optimistic locally: the badge must not flicker while the server catches up. */
    fun markRead(roomId: String) {
        // A channel's unread count lives in the server list, not in the flat room list.
        if (roomId in channelIds) {
            scope.launch {
                // A failed markRead is ignored. refreshServers runs either way, so the count shown
                // is the server's.
                runCatching { api.markRead(roomId) }

                // Refetch so the server list picks up the cleared count.
                refreshServers()
            }
            // Channels never touch roomList.
            return
        }

        roomList.update { rooms ->
            rooms.map { if (it.id == roomId) it.copy(unread = 0) else it }
        }

        // A failure is ignored, and the zero stays until a later refresh or receipt brings the
        // server's count.
        scope.launch { runCatching { api.markRead(roomId) } }
    }

    private var lastTypingRoom: String? = null
    private var lastTypingSent = 0L

    /** At most once per TYPING_EVERY_MS for the same room, however fast someone types — and always for a new room. */
    fun announceTyping(roomId: String) {
        val now = System.currentTimeMillis()
        // For example, a frame is sent at 0 ms. Another call for the same room at 2400 ms is
        // dropped, and one at 2500 ms is sent. Only the last room is remembered, so typing in A,
        // then B, then A again sends all three.
        if (roomId == lastTypingRoom && now - lastTypingSent < TYPING_EVERY_MS) return

        lastTypingSent = now
        lastTypingRoom = roomId

        socket.send(buildJsonObject {
            put("type", "TYPING")
            put("roomId", roomId)
        })
    }

    /** On sign-out: neither names nor typing indicators of a previous person stay visible. */
    fun clear() {
        roomList.value = emptyList()
        serverList.value = emptyList()
        voiceRooms.value = emptyMap()
        channelIds = emptySet()
        onlineIds.value = emptySet()
        openRoomId.value = null
        typists.value = emptyMap()
    }

    /** Parses a voice room's people; anything malformed yields an empty list. */
    private fun peopleOf(element: JsonElement?): List<VoicePerson> = runCatching {
        // A null element, a non-array, or any person without connId throws inside runCatching, so
        // one bad entry empties the whole list. A missing id or name becomes "".
        element!!.jsonArray.map { p ->
            val o = p.jsonObject
            VoicePerson(
                o["connId"]!!.jsonPrimitive.content,
                o["id"]?.jsonPrimitive?.content ?: "",
                o["name"]?.jsonPrimitive?.content ?: "",
            )
        }
    }.getOrDefault(emptyList())

    private fun onMessage(message: Message) {
        // Emitted for every room, channels included, before any room lookup.
        newMessages.tryEmit(message)

        // A channel lives in the server list, not in the flat list: bumping or fetching it would
        // pull it into a list that is never supposed to show it
        if (message.roomId in channelIds) {
            val mine = selfId()?.let { message.isMine(it) } == true
            val open = openRoomId.value == message.roomId

            // In an open channel, someone else's message marks it read, and our own changes
            // nothing. Outside it, someone else's message adds one to the unread count of every
            // server listing that channel.
            if (open) { if (!mine) markRead(message.roomId) }
            else if (!mine) serverList.update { servers ->
                servers.map { server ->
                    if (server.channels.none { it.id == message.roomId }) server
                    else server.copy(unread = server.unread + 1)
                }
            }
            return
        }

        // Anyone still mid-sentence until that point has left off by now:
        // the message IS the end of it.
        if (typists.value[message.roomId]?.id == message.sender.id) {
            // Only the room's current typist is cleared, and only when they sent this message.
            // Anyone else's indicator stays until its timer runs out.
            typingExpiry.remove(message.roomId)?.cancel()
            typists.update { it - message.roomId }
        }

        // This runs after newMessages was emitted, so collectors see the message even when its
        // room is unknown.
        val known = roomList.value.any { it.id == message.roomId }
        if (!known) {
            // A message for an unknown room — e.g. someone wrote to us for the first time.
            scope.launch { refresh() }
            // The list is not patched here; refresh() replaces it with what the server returns.
            return
        }

        val mine = selfId()?.let { message.isMine(it) } == true
        // A message counts as unread only when it is someone else's and its room is not open.
        val bump = !mine && openRoomId.value != message.roomId

        roomList.update { rooms ->
            sorted(rooms.map { room ->
                // A refetch may have carried state that is already newer than what
                // arrived here: never turn a room's preview back.
                if (room.id != message.roomId || room.lastMessageAt?.let { it >= message.createdAt } == true) room
                else room.copy(
                    lastMessage = LastMessage(
                        message.sender.id,
                        message.sender.name,
                        message.sender.type,
                        message.kind,
                        message.text,
                        createdAt = message.createdAt,
                    ),
                    lastMessageAt = message.createdAt,
                    unread = if (bump) room.unread + 1 else room.unread,
                )
            })
        }

        // We are watching it after all: that is reading.
        if (openRoomId.value == message.roomId && !mine) markRead(message.roomId)
    }

    /** Refetches a room we already list, after a receipt, an edit or a deletion in it. */
    private suspend fun onReceipt(roomId: String) {
        // Rooms not yet listed are left to refresh(), so a receipt never adds a room.
        if (roomList.value.none { it.id == roomId }) return

        // A frame without the room's fields cannot patch it, so fetch it; a failure is dropped
        // rather than reaching up through the collector.
        val room = runCatching { e2e.openPreview(api.room(roomId)) }.getOrNull() ?: return

        roomList.update { rooms -> rooms.map { if (it.id == roomId) room else it } }
    }

    private companion object {
        /** At most one TYPING frame per room within this interval. */
        const val TYPING_EVERY_MS = 2500L

        /** How long a typing indicator stays without a fresh TYPING frame. */
        const val TYPING_SHOWN_MS = 5000L

        // Active rooms before archived ones, newest activity first.
        fun sorted(list: List<Room>) = list.sortedWith(
            compareBy<Room> { it.archived }
                .thenByDescending { it.lastMessageAt }
        )
    }
}

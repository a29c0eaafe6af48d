package com.telnelix.courier.data

import java.net.ConnectException
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * REST client for the Courier server's `/courier` surface.
 *
 * Wire contract: every response — success or failure — is the JSON
 * envelope `{success, data}` / `{success, error:{code,message}}`. Bearer
 * auth on everything except login and the signup pair. Networking runs on
 * the IO dispatcher; failures surface as a typed [ApiException].
 *
 * A request whose connection is refused, or which the server answers with
 * 502/503, is retried after each wait in [RESTART_WAITS_MS] and then tried
 * one final time before the error is allowed to surface.
 */
class CourierApi(
    private val baseUrl: String,
    private val client: OkHttpClient,
    private val json: Json,
    private val token: () -> String?,
) {
    // ── auth ────────────────────────────────────────────────────────────────
    suspend fun login(username: String, password: String): LoginResult =
        post(
            "/courier/auth/login",
            buildJsonObject {
                // authorised = false keeps any stale stored token off the login request.
                put("username", username)
                put("password", password)
            },
            LoginResult.serializer(),
            authorised = false,
        )

    /**
     * The signup pair is sent without a bearer even when a token is present.
     */
    suspend fun signup(phone: String, displayName: String): SignupRequest =
        post(
            "/courier/auth/signup",
            buildJsonObject {
                put("phone", phone)
                put("displayName", displayName)
            },
            SignupRequest.serializer(),
            authorised = false,
        )

    /**
     * The request token travels in the JSON body, not in the path.
     */
    suspend fun signupStatus(requestToken: String): SignupStatus =
        post(
            "/courier/auth/signup/status",
            buildJsonObject { put("requestToken", requestToken) },
            SignupStatus.serializer(),
            authorised = false,
        )

    suspend fun logout() {
        // The reply is read as a bare JsonElement and discarded. Only success or an ApiException
        // matters.
        post("/courier/auth/logout", JsonObject(emptyMap()), JsonElement.serializer(), authorised = true)
    }

    // ── rooms ───────────────────────────────────────────────────────────────
    suspend fun rooms(): List<Room> = get("/courier/rooms", ListSerializer(Room.serializer()))

    /**
     * seg form-encodes each value, so a '/' stays inside one path segment. For example "a b/c"
     * becomes "a+b%2Fc".
     */
    suspend fun room(id: String): Room = get("/courier/rooms/${seg(id)}", Room.serializer())

    suspend fun contacts(): List<Contact> = get("/courier/contacts", ListSerializer(Contact.serializer()))

    /** Upload the phone's hashed contacts; answers the matching contacts. */
    suspend fun syncContacts(hashes: List<String>): List<Contact> =
        post(
            "/courier/contacts/sync",
            buildJsonObject { put("hashes", JsonArray(hashes.map { JsonPrimitive(it) })) },
            ListSerializer(Contact.serializer()),
        )

    suspend fun directRoom(courierId: String): Room =
        post("/courier/rooms/direct", buildJsonObject { put("courierId", courierId) }, Room.serializer())

    suspend fun messages(roomId: String, before: String? = null): List<Message> {
        // The cursor is omitted entirely when null, rather than sent empty.
        val q = if (before != null) "?before=${seg(before)}" else ""
        return get("/courier/rooms/${seg(roomId)}/messages$q", ListSerializer(Message.serializer()))
    }

    suspend fun sendText(roomId: String, text: String, forwarded: Boolean = false): Message =
        post(
            "/courier/rooms/${seg(roomId)}/messages",
            buildJsonObject {
                put("kind", "TEXT")
                put("text", text)
                // `forwarded` is omitted when false, never sent as false.
                if (forwarded) put("forwarded", true)
            },
            Message.serializer(),
        )

    suspend fun sendLocation(roomId: String, lat: Double, lng: Double, forwarded: Boolean = false): Message =
        post(
            "/courier/rooms/${seg(roomId)}/messages",
            buildJsonObject {
                put("kind", "LOCATION")
                put("lat", lat)
                put("lng", lng)
                // As with text, the flag is added only for forwarded locations.
                if (forwarded) put("forwarded", true)
            },
            Message.serializer(),
        )

    /** Sets the account's reaction on a message; a null emoji is sent as JSON null. */
    suspend fun react(roomId: String, messageId: String, emoji: String?): List<Reaction> =
        send(
            request("/courier/rooms/${seg(roomId)}/messages/${seg(messageId)}/reaction")
                .put(body(buildJsonObject { put("emoji", if (emoji == null) JsonNull else JsonPrimitive(emoji)) })),
            ListSerializer(Reaction.serializer()),
        )

    suspend fun toggleReaction(roomId: String, messageId: String, emoji: String): List<Reaction> =
        post(
            "/courier/rooms/${seg(roomId)}/messages/${seg(messageId)}/reactions",
            buildJsonObject { put("emoji", emoji) },
            ListSerializer(Reaction.serializer()),
        )

    /** Forward one message into another room. */
    suspend fun forward(targetRoomId: String, fromRoomId: String, messageId: String): Message =
        post(
            "/courier/rooms/${seg(targetRoomId)}/forward",
            buildJsonObject {
                put("fromRoomId", fromRoomId)
                put("messageId", messageId)
            },
            Message.serializer(),
        )

    /** Delete messages, for everyone if [forEveryone]; answers the deleted count, or 0. */
    suspend fun deleteMessages(roomId: String, messageIds: List<String>, forEveryone: Boolean): Int {
        val data: JsonObject = post(
            "/courier/rooms/${seg(roomId)}/messages/delete",
            buildJsonObject {
                // The ids are sent as a JSON array of strings. An empty list is still sent.
                put("messageIds", JsonArray(messageIds.map { JsonPrimitive(it) }))
                put("forEveryone", forEveryone)
            },
            JsonObject.serializer(),
        )
        // `deleted` may arrive as a number or a numeric string. If it is missing, null or not an
        // integer, the result is 0, so 0 does not prove nothing was deleted.
        return data["deleted"]?.jsonPrimitive?.content?.toIntOrNull() ?: 0
    }

    /** Archive and/or favourite a room; only the flags passed here are sent. */
    suspend fun setPrefs(roomId: String, archived: Boolean? = null, favorite: Boolean? = null): Room =
        send(
            request("/courier/rooms/${seg(roomId)}/prefs")
                .put(
                    body(
                        buildJsonObject {
                            // Passing neither flag sends an empty object, which still yields a
                            // Room.
                            if (archived != null) put("archived", archived)
                            if (favorite != null) put("favorite", favorite)
                        },
                    ),
                ),
            Room.serializer(),
        )

    /** The absolute URL behind a shareable invite code. */
    fun inviteUrl(code: String): String = "$baseUrl/invite/${seg(code)}"

    suspend fun sendMedia(roomId: String, kind: String, bytes: ByteArray, mime: String, durationMs: Long? = null): Message {
        // durationMs is a Long, so it needs no encoding. It is only appended when given.
        val durationQuery = if (durationMs != null) "&durationMs=$durationMs" else ""
        return send(
            request("/courier/rooms/${seg(roomId)}/media?kind=$kind$durationQuery")
                .post(bytes.toRequestBody(mime.toMediaType())),
            Message.serializer(),
        )
    }

    // ── bots ────────────────────────────────────────────────────────────────
    /** The public profile of a bot. */
    suspend fun botProfile(key: String): BotProfile = get("/courier/bots/profile/${seg(key)}", BotProfile.serializer())

    /** Open a bot's room by its username. */
    suspend fun startBot(username: String): Room =
        post("/courier/bots/start", buildJsonObject { put("username", username) }, Room.serializer())

    /** The URL of a bot's photo. */
    fun botPhotoUrl(botId: String): String = "$baseUrl/courier/bots/${seg(botId)}/photo"

    /** Press an inline-keyboard button. */
    suspend fun pressButton(roomId: String, messageId: String, data: String): ButtonPress =
        post(
            "/courier/rooms/${seg(roomId)}/messages/${seg(messageId)}/callback",
            buildJsonObject { put("data", data) },
            ButtonPress.serializer(),
        )

    /** Every bot this account owns. */
    suspend fun ownBots(): List<OwnBot> = get("/courier/bots", ListSerializer(OwnBot.serializer()))

    // ── pinned messages ────────────────────────────────────────────────────
    suspend fun pins(roomId: String): Pins = get("/courier/rooms/${seg(roomId)}/pins", Pins.serializer())

    /** Pin one message with a PUT, or unpin it with a DELETE. */
    suspend fun setPinned(roomId: String, messageId: String, pinned: Boolean) {
        val req = request("/courier/rooms/${seg(roomId)}/pins/${seg(messageId)}")
        // OkHttp requires a body for PUT, hence the empty object. DELETE is sent with no body.
        send(if (pinned) req.put(body(JsonObject(emptyMap()))) else req.delete(), JsonElement.serializer())
    }

    /** Clear the whole pin set. */
    suspend fun unpinAll(roomId: String) {
        // DELETE on the collection clears the pins. The reply content is ignored.
        send(request("/courier/rooms/${seg(roomId)}/pins").delete(), JsonElement.serializer())
    }

    // ── polls ──────────────────────────────────────────────────────────────
    suspend fun sendPoll(roomId: String, question: String, options: List<String>, multiple: Boolean, anonymous: Boolean): Message =
        post(
            "/courier/rooms/${seg(roomId)}/polls",
            buildJsonObject {
                put("question", question)
                // The option order here defines the indexes that vote's choices refer to.
                put("options", JsonArray(options.map { JsonPrimitive(it) }))
                put("multiple", multiple)
                put("anonymous", anonymous)
            },
            Message.serializer(),
        )

    /** Replace the voter's selection. */
    suspend fun vote(roomId: String, messageId: String, choices: List<Int>): Poll =
        send(
            request("/courier/rooms/${seg(roomId)}/messages/${seg(messageId)}/vote")
                .put(body(buildJsonObject { put("choices", JsonArray(choices.map { JsonPrimitive(it) })) })),
            Poll.serializer(),
        )

    // ── rewards ────────────────────────────────────────────────────────────
    /** The caller's own wallet. */
    suspend fun rewards(): Wallet = get("/courier/rewards/me", Wallet.serializer())

    suspend fun checkIn(): CheckinResult =
        post("/courier/rewards/checkin", JsonObject(emptyMap()), CheckinResult.serializer())

    /** Levels for the given account ids. */
    suspend fun levels(ids: List<String>): Map<String, Int> =
        get(
            "/courier/rewards/levels?ids=${ids.joinToString(",") { seg(it) }}",
            MapSerializer(String.serializer(), Int.serializer()),
        )

    // ── gifts ──────────────────────────────────────────────────────────────
    suspend fun sendGift(roomId: String, giftId: String): Message =
        post("/courier/rooms/${seg(roomId)}/gifts", buildJsonObject { put("gift", giftId) }, Message.serializer())

    // ── playful effects ────────────────────────────────────────────────────
    suspend fun buzz(roomId: String): Message =
        post("/courier/rooms/${seg(roomId)}/buzz", JsonObject(emptyMap()), Message.serializer())

    /** Close a poll. */
    suspend fun closePoll(roomId: String, messageId: String): Poll =
        post(
            "/courier/rooms/${seg(roomId)}/messages/${seg(messageId)}/close-poll",
            JsonObject(emptyMap()),
            Poll.serializer(),
        )

    // ── mini-apps ──────────────────────────────────────────────────────────
    /** Open a bot's web app from the given source. */
    suspend fun openWebApp(
        botId: String,
        roomId: String,
        url: String,
        source: String,
        messageId: String? = null,
        inlineQueryId: String? = null,
    ): OpenedWebApp = post(
        "/courier/bots/webapp/open",
        buildJsonObject {
            put("botId", botId)
            put("roomId", roomId)
            put("url", url)
            put("source", source)
            // Unset optional ids are omitted rather than sent as null.
            if (messageId != null) put("messageId", messageId)
            if (inlineQueryId != null) put("inlineQueryId", inlineQueryId)
        },
        OpenedWebApp.serializer(),
    )

    /** A button-opened WebApp handing its collected data back to the chat. */
    suspend fun sendWebAppData(roomId: String, messageId: String, buttonText: String, data: String): Message =
        post(
            "/courier/bots/webapp/data",
            buildJsonObject {
                put("roomId", roomId)
                put("messageId", messageId)
                put("buttonText", buttonText)
                put("data", data)
            },
            Message.serializer(),
        )

    // ── inline queries ─────────────────────────────────────────────────────
    /** Query a bot inline. */
    suspend fun inlineQuery(username: String, query: String, roomId: String?, offset: String = ""): InlineAnswer =
        post(
            "/courier/inline/query",
            buildJsonObject {
                put("username", username)
                put("query", query)
                // offset is always sent, so the default goes over the wire as "".
                put("offset", offset)
                // roomId appears only when the query comes from a room.
                if (roomId != null) put("roomId", roomId)
            },
            InlineAnswer.serializer(),
        )

    /** Send the caller's own message with the result they picked. */
    suspend fun sendInlineResult(roomId: String, queryId: String, resultId: String): Message =
        post(
            "/courier/rooms/${seg(roomId)}/inline",
            buildJsonObject {
                put("queryId", queryId)
                put("resultId", resultId)
            },
            Message.serializer(),
        )

    // ── servers ─────────────────────────────────────────────────────────────
    suspend fun servers(): List<ChatServer> = get("/courier/servers", ListSerializer(ChatServer.serializer()))

    suspend fun createServer(name: String): ChatServer =
        post("/courier/servers", buildJsonObject { put("name", name) }, ChatServer.serializer())

    suspend fun serverRooms(serverId: String): List<Room> =
        get("/courier/servers/${seg(serverId)}/rooms", ListSerializer(Room.serializer()))

    /**
     * Renaming uses PATCH, so only the name field is sent.
     */
    suspend fun renameServer(serverId: String, name: String): ChatServer =
        send(
            request("/courier/servers/${seg(serverId)}")
                .patch(body(buildJsonObject { put("name", name) })),
            ChatServer.serializer(),
        )

    suspend fun deleteServer(serverId: String) {
        send(request("/courier/servers/${seg(serverId)}").delete(), JsonElement.serializer())
    }

    suspend fun leaveServer(serverId: String) {
        post("/courier/servers/${seg(serverId)}/leave", JsonObject(emptyMap()), JsonElement.serializer())
    }

    suspend fun resetInvite(serverId: String): ChatServer =
        post("/courier/servers/${seg(serverId)}/invite", JsonObject(emptyMap()), ChatServer.serializer())

    suspend fun members(serverId: String): List<ServerMember> =
        get("/courier/servers/${seg(serverId)}/members", ListSerializer(ServerMember.serializer()))

    /**
     * Removing a member is a body-less DELETE. Only success matters.
     */
    suspend fun kick(serverId: String, accountId: String) {
        send(
            request("/courier/servers/${seg(serverId)}/members/${seg(accountId)}").delete(),
            JsonElement.serializer(),
        )
    }

    /**
     * The role string is passed through as given.
     */
    suspend fun setRole(serverId: String, accountId: String, role: String) {
        send(
            request("/courier/servers/${seg(serverId)}/members/${seg(accountId)}/role")
                .put(body(buildJsonObject { put("role", role) })),
            JsonElement.serializer(),
        )
    }

    suspend fun addBotToServer(serverId: String, username: String): ServerMember =
        post(
            "/courier/servers/${seg(serverId)}/bots",
            buildJsonObject { put("username", username) },
            ServerMember.serializer(),
        )

    suspend fun createChannel(serverId: String, name: String, type: String): ServerChannel =
        post(
            "/courier/servers/${seg(serverId)}/channels",
            buildJsonObject {
                put("name", name)
                put("type", type)
            },
            ServerChannel.serializer(),
        )

    suspend fun deleteChannel(serverId: String, channelId: String) {
        send(
            request("/courier/servers/${seg(serverId)}/channels/${seg(channelId)}").delete(),
            JsonElement.serializer(),
        )
    }

    /** Preview an invite by its code or by a full `/invite/{code}` link. */
    suspend fun invite(codeOrLink: String): InvitePreview =
        get("/courier/invites/${seg(inviteCode(codeOrLink))}", InvitePreview.serializer())

    /** Join a server by an invite code or link. */
    suspend fun joinInvite(codeOrLink: String): ChatServer =
        post(
            "/courier/invites/${seg(inviteCode(codeOrLink))}/join",
            JsonObject(emptyMap()),
            ChatServer.serializer(),
        )

    /** The developers page. */
    fun developersUrl(): String = "$baseUrl/developers"

    // ── end-to-end encryption ──────────────────────────────────────────────
    /** Publish this device's public encryption key. */
    suspend fun putKey(publicKey: String): PublicKeyInfo =
        send(
            request("/courier/keys")
                .put(body(buildJsonObject { put("publicKey", publicKey) })),
            PublicKeyInfo.serializer(),
        )

    suspend fun key(keyId: String): PublicKeyInfo =
        get("/courier/keys/${seg(keyId)}", PublicKeyInfo.serializer())

    /** Post a sealed (encrypted) message. */
    suspend fun sendSealed(
        roomId: String,
        kind: String,
        sealed: String,
        senderKeyId: String,
        peerKeyId: String,
    ): Message = post(
        "/courier/rooms/${seg(roomId)}/messages",
        buildJsonObject {
            put("kind", kind)
            put("sealed", sealed)
            put("senderKeyId", senderKeyId)
            put("peerKeyId", peerKeyId)
        },
        Message.serializer(),
    )

    /**
     * The sealed payload and both key ids ride in the query string, each passed through seg. The
     * bytes are always sent as octet-stream, whatever the kind is.
     */
    suspend fun sendSealedMedia(
        roomId: String,
        kind: String,
        bytes: ByteArray,
        sealed: String,
        senderKeyId: String,
        peerKeyId: String,
    ): Message = send(
        request(
            "/courier/rooms/${seg(roomId)}/media?kind=$kind&sealed=${seg(sealed)}" +
                "&senderKeyId=${seg(senderKeyId)}&peerKeyId=${seg(peerKeyId)}",
        ).post(bytes.toRequestBody(OCTETS)),
        Message.serializer(),
    )

    /** Download an attachment's raw bytes. */
    suspend fun mediaBytes(mediaId: String): ByteArray = withContext(Dispatchers.IO) {
        // Downloads bypass send: there is no envelope to unwrap and no retry on 502/503 or refused
        // connections.
        client.newCall(request("/courier/media/${seg(mediaId)}").get().build())
            .execute().use { response ->
                if (!response.isSuccessful)
                    // The code is made up from the status, because a failed download has no
                    // envelope to read a code from.
                    throw ApiException(response.code, "HTTP_${response.code}", "Download failed (${response.code})")
                // A successful response with no body yields an empty array rather than an error.
                response.body?.bytes() ?: ByteArray(0)
            }
    }

    /** Mark a room read. */
    suspend fun markRead(roomId: String) {
        post("/courier/rooms/${seg(roomId)}/read", JsonObject(emptyMap()), JsonElement.serializer())
    }

    // ── ICE ─────────────────────────────────────────────────────────────────
    suspend fun iceServers(): IceConfig = get("/courier/ice", IceConfig.serializer())

    /** The absolute URL behind an attachment's `media_id`. */
    fun mediaUrl(mediaId: String): String = "$baseUrl/courier/media/${seg(mediaId)}"

    /** Authorization headers for image loading; the token is read on each call. */
    fun authHeaders(): Map<String, String> = token()?.let { mapOf("Authorization" to "Bearer $it") } ?: emptyMap()

    fun socketUrl(appToken: String): String {
        val ws = baseUrl.replaceFirst("https://", "wss://").replaceFirst("http://", "ws://")
        // The token goes in the query string, so it is form-encoded like the other values.
        return "$ws/ws/chat?token=${URLEncoder.encode(appToken, "UTF-8")}"
    }

    // ── plumbing ────────────────────────────────────────────────────────────
    private fun seg(value: String): String = URLEncoder.encode(value, "UTF-8")

    /** A JSON request body. */
    private fun body(value: JsonObject) = json.encodeToString(JsonObject.serializer(), value).toRequestBody(JSON_TYPE)

    /**
     * Normalise an invite reference to its bare code. Accepts a bare code,
     * a relative `/invite/{code}` link, or a full `…/invite/{code}` URL, so
     * a shared link and a pasted code resolve through the same call.
     */
    private fun inviteCode(raw: String): String =
        raw.trim().trimEnd('/').substringAfterLast('/')

    /**
     * authorised defaults to true, so direct send callers such as react and vote always carry the
     * bearer when a token exists.
     */
    private fun request(path: String, authorised: Boolean = true): Request.Builder {
        // The paths all begin with '/', so baseUrl must not end with one. A URL that toHttpUrl
        // rejects throws IllegalArgumentException here, before any retry applies.
        val builder = Request.Builder().url((baseUrl + path).toHttpUrl())
        // With no token, the request still goes out, only without the Authorization header.
        if (authorised) token()?.let { builder.header("Authorization", "Bearer $it") }
        return builder
    }

    private suspend fun <T> get(path: String, serializer: KSerializer<T>): T =
        send(request(path).get(), serializer)

    /**
     * Calls are authorised unless a caller opts out, as only login and the signup pair do.
     */
    private suspend fun <T> post(
        path: String,
        body: JsonObject,
        serializer: KSerializer<T>,
        authorised: Boolean = true,
    ): T {
        // Encoding the body up front lets send reuse the same payload on every retry.
        val payload = json.encodeToString(JsonObject.serializer(), body).toRequestBody(JSON_TYPE)
        return send(request(path, authorised).post(payload), serializer)
    }

    /**
     * Execute [builder] and unwrap the envelope with [serializer]. A refused
     * connection or a 502/503 answer is retried after each wait in
     * [RESTART_WAITS_MS]; then one final attempt decides.
     */
    private suspend fun <T> send(builder: Request.Builder, serializer: KSerializer<T>): T {
        // The request is built once and re-executed on every attempt, so each retry sends the same
        // URL, headers and body. The bearer token is the one read when the builder was made, not a
        // fresh one per attempt.
        val request = builder.build()
        // Each of the four waits follows a failed attempt, so a request runs at most five times.
        // With waits of 1.5s + 3s + 4.5s + 6s, that is 15s of delay before the last attempt.
        for (wait in RESTART_WAITS_MS) {
            try {
                return once(request, serializer)
            } catch (e: ApiException) {
                // Only 502 and 503 are retried. Any other status surfaces at once, including 500,
                // 504 and a 2xx whose envelope says success is not true. Errors other than
                // ApiException and ConnectException also surface at once.
                if (e.status != 502 && e.status != 503) throw e
            } catch (e: ConnectException) {
                // A refused connection is retried after the wait.
            }
            // The delay suspends rather than blocks, so cancelling the calling coroutine ends the
            // retry loop here.
            delay(wait)
        }
        // The final attempt sits outside the try, so its ApiException or ConnectException reaches
        // the caller unchanged.
        return once(request, serializer)
    }

    /** One wire attempt: unwraps `{success, data}` or throws [ApiException]. */
    private suspend fun <T> once(request: Request, serializer: KSerializer<T>): T = withContext(Dispatchers.IO) {
        // execute() blocks, which is why this runs on the IO dispatcher. use closes the response
        // even when decoding throws.
        client.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            // Non-JSON bodies (a proxy 502, an HTML 404) land here too —
            // they must surface as a readable ApiException below, never
            // crash the caller with a SerializationException.
            val root = runCatching { json.parseToJsonElement(text).jsonObject }.getOrNull()
            // Success needs both a 2xx status and a `success` whose primitive content is "true".
            // Both JSON true and the string "true" pass. A 2xx that lacks the envelope, or says
            // false, goes to the error branch.
            if (response.isSuccessful && root != null &&
                root["success"]?.jsonPrimitive?.content == "true"
            ) {
                // A missing `data` decodes as an empty object. The JsonElement and JsonObject
                // serializers used by the void calls and deleteMessages accept that.
                json.decodeFromJsonElement(serializer, root["data"] ?: JsonObject(emptyMap()))
            } else {
                // An `error` that is not an object is ignored. The fallbacks then give code
                // "HTTP_404" and message "Request failed (404)" for a 404.
                val error = root?.get("error")?.let { runCatching { it.jsonObject }.getOrNull() }
                throw ApiException(
                    response.code,
                    error?.get("code")?.jsonPrimitive?.content ?: "HTTP_${response.code}",
                    error?.get("message")?.jsonPrimitive?.content
                        ?: "Request failed (${response.code})",
                )
            }
        }
    }

    /**
     * The media types are parsed once and shared by every request.
     */
    private companion object {
        val JSON_TYPE = "application/json; charset=utf-8".toMediaType()

        /** Sealed media is sent as opaque bytes. */
        val OCTETS = "application/octet-stream".toMediaType()

        /** Waits between retries: 1.5s + 3s + 4.5s + 6s, then one final attempt. */
        val RESTART_WAITS_MS = longArrayOf(1_500, 3_000, 4_500, 6_000)
    }
}

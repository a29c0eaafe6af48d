// Stand-in: the HTTP side of the Courier server stand-in (see Main.kt for what it is and its rules):
// the envelope, bearer tokens, accounts and sign-up, rooms, messages, media, rewards, contacts, keys.
package com.telnelix.courier.server

import java.net.InetAddress
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.intOrNull
import okhttp3.HttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

/**
 * The Courier server stand-in. [start] listens on 127.0.0.1 and answers with its base URL; [stop]
 * ends it. Tests may shorten its clocks: how long an untouched sign-up lasts, how long a call
 * rings, how long a message may still be deleted for everyone.
 */
class CourierServer(
    val signupExpiryMs: Long = 15 * 60_000L,
    val ringMs: Long = 30_000L,
    val deleteWindowMs: Long = 48 * 3_600_000L,
    val buzzPauseMs: Long = 30_000L,
) {
    private val http = MockWebServer()
    private val random = SecureRandom()
    internal val lock = Any()
    internal val timers = Executors.newSingleThreadScheduledExecutor { Thread(it, "courier-timers").apply { isDaemon = true } }

    var baseUrl = ""
        private set

    internal val accounts = LinkedHashMap<String, Account>()
    internal val tokens = HashMap<String, Account>()
    internal val rooms = LinkedHashMap<String, Room>()
    internal val media = HashMap<String, Media>()
    internal val keys = HashMap<String, Pair<Account, String>>()
    internal val signups = LinkedHashMap<String, Signup>()
    internal val conns = LinkedHashMap<String, Conn>()
    internal val guilds = LinkedHashMap<String, Guild>()
    internal var release: Release? = null
    internal val lastBuzz = HashMap<String, Long>()
    internal val calls = LinkedHashMap<String, CallRun>()
    internal val dialogues = HashMap<String, String>()
    internal val inlineQueries = LinkedHashMap<String, Triple<Account, Account, Map<String, JsonObject>>>()
    private var seq = 0L
    private var msgSeq = 0L
    private var lastMs = 0L

    init {
        val ann = person("ann", "Ann Archer", "15550101", "courier")
        val bob = person("bob", "Bob Baker", "15550102", "courier")
        val cid = person("cid", "Cid Carter", "15550103", "courier")
        room("GROUP", "Courier team", ann, bob, cid)
        seedBots()
    }

    /** Listens on 127.0.0.1:[port] (0 picks a free one) and answers the base URL. */
    fun start(port: Int = 0): String {
        http.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = handle(request)
        }
        http.start(InetAddress.getByName("127.0.0.1"), port)
        baseUrl = "http://127.0.0.1:${http.port}"
        return baseUrl
    }

    fun stop() {
        timers.shutdownNow()
        synchronized(lock) { conns.values.toList() }.forEach { it.ws.close(1001, "The server stops") }
        http.shutdown()
    }

    /** The operator's decision on a sign-up request, as `POST /operator/signups/{token}/approve|reject`. */
    fun decideSignup(requestToken: String, approve: Boolean) = synchronized(lock) { decide(requestToken, approve) }

    /** Puts a newer app release up for the update check. */
    fun setRelease(apk: ByteArray, versionCode: Int, versionName: String, notes: String = "") =
        synchronized(lock) { release = Release(apk, versionCode, versionName, notes) }

    // ── plumbing ──────────────────────────────────────────────────────────────

    internal fun nextId(prefix: String) = prefix + (++seq)
    internal fun secret(bytes: Int = 16) = hex(ByteArray(bytes).also(random::nextBytes))

    /** Strictly increasing times, so watermarks and message order never tie. */
    internal fun nowMs(): Long {
        lastMs = maxOf(System.currentTimeMillis(), lastMs + 1)
        return lastMs
    }

    internal fun later(delayMs: Long = 0, block: () -> Unit): ScheduledFuture<*> =
        timers.schedule({ synchronized(lock) { runCatching(block).onFailure { it.printStackTrace() } } }, delayMs, TimeUnit.MILLISECONDS)

    /** One request as the routes see it: method, path segments after the first, body, caller. */
    inner class Call(val req: RecordedRequest, val url: HttpUrl, private val segs: List<String>) {
        val raw: ByteArray = req.body.readByteArray()
        val body: JsonObject by lazy {
            if (raw.isEmpty()) JsonObject(emptyMap())
            else runCatching { Json.parseToJsonElement(String(raw)).jsonObject }.getOrNull()
                ?: throw Fail(400, "BAD_REQUEST", "The body is not a JSON object")
        }
        private val args = mutableListOf<String>()
        lateinit var me: Account

        /** Matches "rooms/ * /pins" style patterns; the stars' segments become [get]'s arguments. */
        fun on(method: String, pattern: String): Boolean {
            val parts = pattern.split('/')
            if (method != req.method || parts.size != segs.size) return false
            val got = mutableListOf<String>()
            for (i in parts.indices) if (parts[i] == "*") got += segs[i] else if (parts[i] != segs[i]) return false
            args.clear()
            args += got
            return true
        }

        operator fun get(i: Int) = args[i]
        fun q(name: String): String? = url.queryParameter(name)
    }

    private fun handle(req: RecordedRequest): MockResponse {
        // MockWebServer keeps every request it served; this server has no use for them.
        while (http.takeRequest(0, TimeUnit.MILLISECONDS) != null) Unit
        val url = req.requestUrl ?: return error(Fail(400, "BAD_REQUEST", "No URL"))
        val segs = url.pathSegments.filter { it.isNotEmpty() }
        return try {
            synchronized(lock) {
                when (segs.firstOrNull()) {
                    "ws" -> socket(url)
                    "courier" -> answer(courier(Call(req, url, segs.drop(1))))
                    "operator" -> answer(operator(Call(req, url, segs.drop(1))))
                    else -> page(Call(req, url, segs))
                }
            }
        } catch (e: Fail) {
            error(e)
        } catch (e: Exception) {
            e.printStackTrace()
            error(Fail(500, "INTERNAL", e.toString()))
        }
    }

    private fun answer(data: Any?): MockResponse =
        data as? MockResponse ?: json(200, obj("success" to true, "data" to (data ?: JsonObject(emptyMap()))))

    private fun error(e: Fail) =
        json(e.status, obj("success" to false, "error" to obj("code" to e.code, "message" to (e.message ?: e.code))))

    private fun json(status: Int, body: JsonElement) = MockResponse().setResponseCode(status)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())

    internal fun bytes(data: ByteArray, mime: String, range: String? = null): MockResponse {
        val m = range?.let { Regex("bytes=(\\d*)-(\\d*)").matchEntire(it.trim()) }
        if (m == null || data.isEmpty()) {
            return MockResponse().setHeader("Content-Type", mime).setHeader("Accept-Ranges", "bytes").setBody(Buffer().write(data))
        }
        val (a, b) = m.destructured
        val from = a.toIntOrNull() ?: (data.size - (b.toIntOrNull() ?: data.size)).coerceAtLeast(0)
        val to = if (a.isEmpty()) data.size - 1 else minOf(b.toIntOrNull() ?: (data.size - 1), data.size - 1)
        if (from > to || from >= data.size) {
            return MockResponse().setResponseCode(416).setHeader("Content-Range", "bytes */${data.size}")
        }
        return MockResponse().setResponseCode(206).setHeader("Content-Type", mime).setHeader("Accept-Ranges", "bytes")
            .setHeader("Content-Range", "bytes $from-$to/${data.size}").setBody(Buffer().write(data, from, to - from + 1))
    }

    internal fun html(title: String, body: String) = MockResponse().setHeader("Content-Type", "text/html; charset=utf-8")
        .setBody("<!doctype html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>$title</title></head><body>$body</body></html>")

    private fun auth(c: Call): Account =
        c.req.getHeader("Authorization")?.removePrefix("Bearer ")?.trim()?.let(tokens::get)
            ?: throw Fail(401, "UNAUTHORIZED", "Sign in again")

    // ── routes ────────────────────────────────────────────────────────────────

    private fun courier(c: Call): Any? {
        when {
            c.on("POST", "auth/login") -> return login(c.body.need("username"), c.body.need("password"))
            c.on("POST", "auth/signup") -> return signup(c.body.need("phone"), c.body.need("displayName"))
            c.on("POST", "auth/signup/status") -> return signupStatus(c.body.need("requestToken"))
            c.on("GET", "app/release") -> return releaseJson()
        }
        val me = auth(c)
        c.me = me
        return when {
            c.on("POST", "auth/logout") -> logout(c)
            c.on("GET", "rooms") -> rooms.values.filter { it.kind != "CHANNEL" && me in it.members }
                .onEach { deliver(it, me) }.map { roomJson(it, me) }
            c.on("GET", "rooms/*") -> roomFor(c[0], me).also { deliver(it, me) }.let { roomJson(it, me) }
            c.on("POST", "rooms/direct") -> roomJson(direct(me, c.body.need("courierId")), me)
            c.on("PUT", "rooms/*/prefs") -> prefs(c)
            c.on("POST", "rooms/*/read") -> markRead(roomFor(c[0], me), me)
            c.on("GET", "rooms/*/messages") -> history(roomFor(c[0], me), me, c.q("before"))
            c.on("POST", "rooms/*/messages") -> msgJson(sendMessage(c), me)
            c.on("POST", "rooms/*/media") -> msgJson(upload(c), me)
            c.on("GET", "media/*") -> media[c[0]]?.let { bytes(it.bytes, it.mime, c.req.getHeader("Range")) }
                ?: throw Fail(404, "MEDIA_NOT_FOUND", "No such file")
            c.on("POST", "rooms/*/messages/*/reactions") -> react(c, toggle = true)
            c.on("PUT", "rooms/*/messages/*/reaction") -> react(c, toggle = false)
            c.on("POST", "rooms/*/forward") -> msgJson(forward(c), me)
            c.on("POST", "rooms/*/messages/delete") -> delete(c)
            c.on("GET", "rooms/*/pins") -> pinsJson(roomFor(c[0], me), me)
            c.on("PUT", "rooms/*/pins/*") -> pin(c, on = true)
            c.on("DELETE", "rooms/*/pins/*") -> pin(c, on = false)
            c.on("DELETE", "rooms/*/pins") -> pin(c, on = false, all = true)
            c.on("POST", "rooms/*/polls") -> msgJson(newPoll(c), me)
            c.on("PUT", "rooms/*/messages/*/vote") -> vote(c)
            c.on("POST", "rooms/*/messages/*/close-poll") -> closePoll(c)
            c.on("POST", "rooms/*/gifts") -> msgJson(gift(c), me)
            c.on("POST", "rooms/*/buzz") -> msgJson(buzz(c), me)
            c.on("GET", "rewards/me") -> walletJson(me)
            c.on("POST", "rewards/checkin") -> checkin(me)
            c.on("GET", "rewards/levels") -> (c.q("ids") ?: "").split(',').mapNotNull { accounts[it.trim()] }
                .associate { it.id to levelOf(it.xp) }
            c.on("GET", "contacts") -> accounts.values.filter { !it.bot && it !== me }.map(::contactJson)
            c.on("POST", "contacts/sync") -> c.body.list("hashes").toSet().let { hashes ->
                accounts.values.filter { it !== me && it.phone != null && hex(sha256(it.phone.toByteArray())) in hashes }
                    .map(::contactJson)
            }
            c.on("PUT", "keys") -> putKey(me, c.body.need("publicKey"))
            c.on("GET", "keys/*") -> keys[c[0]]?.let { obj("keyId" to c[0], "publicKey" to it.second) }
                ?: throw Fail(404, "E2E_KEY_NOT_FOUND", "No such key")
            c.on("GET", "ice") -> obj("iceServers" to JsonArray(emptyList()))
            else -> botRoutes(c) ?: serverRoutes(c) ?: throw Fail(404, "NOT_FOUND", "No such endpoint")
        }
    }


    private fun operator(c: Call): Any? = when {
        c.on("GET", "signups") -> signups.values.map {
            obj("requestToken" to it.token, "phone" to it.phone, "displayName" to it.displayName, "status" to it.status)
        }
        c.on("POST", "signups/*/approve") -> decide(c[0], true)
        c.on("POST", "signups/*/reject") -> decide(c[0], false)
        c.on("POST", "dispatch/*") -> {
            val to = accounts.values.firstOrNull { it.username == c[0] } ?: throw Fail(404, "NOT_FOUND", "No such account")
            val room = rooms.values.first { it.kind == "DISPATCH" && to in it.members }
            msgJson(post(room, "ADMIN", "dispatch", "Dispatch", "TEXT") { text = c.body.need("text") }, to)
        }
        c.on("POST", "groups") -> {
            val people = c.body.list("usernames").map { u ->
                accounts.values.firstOrNull { it.username == u && !it.bot } ?: throw Fail(404, "NOT_FOUND", "No account $u")
            }
            room("GROUP", c.body.need("name"), *people.toTypedArray()).also { r -> frame(r.members, roomFrame(r)) }.id
        }
        else -> throw Fail(404, "NOT_FOUND", "No such endpoint")
    }

    private fun page(c: Call): MockResponse = when {
        c.on("GET", "developers") -> html(
            "Courier for developers",
            "<h1>Build bots for Courier</h1><p>Open a chat with @botfather and send /newbot.</p>",
        )
        c.on("GET", "webapp/*") -> webAppPage(c[0])
        c.on("GET", "invite/*") -> invite(c[0]).let {
            html(it.name, "<h1>${it.name}</h1><p>${it.roles.size} members.</p><p><a href=\"remte://invite/${it.inviteCode}\">Join in Courier</a></p>")
        }
        c.on("GET", "downloads/*") -> release?.takeIf { c[0] == "courier-${it.versionCode}.apk" }
            ?.let { bytes(it.bytes, "application/vnd.android.package-archive", c.req.getHeader("Range")) }
            ?: MockResponse().setResponseCode(404).setBody("Not found")
        else -> MockResponse().setResponseCode(404).setBody("Not found")
    }

    // ── accounts ──────────────────────────────────────────────────────────────

    internal fun person(username: String, name: String, phone: String, password: String? = null): Account {
        val a = Account(nextId("c"), username, name, phone, password)
        accounts[a.id] = a
        val dispatch = room("DISPATCH", "Dispatch", a)
        post(dispatch, "ADMIN", "dispatch", "Dispatch", "TEXT") {
            text = "Welcome to Courier, $name! This is Dispatch: write here whenever you need a hand."
        }
        return a
    }

    internal fun room(kind: String, name: String?, vararg people: Account): Room {
        val r = Room(nextId("r"), kind, name)
        r.members += people
        rooms[r.id] = r
        return r
    }

    private fun session(a: Account): JsonObject {
        val token = secret(24)
        tokens[token] = a
        return obj("token" to token, "courier" to courierJson(a))
    }

    private fun login(username: String, password: String): JsonObject {
        val a = accounts.values.firstOrNull { !it.bot && it.username.equals(username.trim(), true) }
        if (a?.password == null || a.password != password) throw Fail(401, "LOGIN_FAILED", "Wrong username or password")
        return session(a)
    }

    private fun signup(phone: String, displayName: String): JsonObject {
        val digits = phone.filter(Char::isDigit)
        if (phone.any { it.isLetter() } || digits.length !in 7..15) throw Fail(400, "PHONE_INVALID", "That is not a phone number")
        if (displayName.isBlank()) throw Fail(400, "BAD_REQUEST", "A name is needed")
        val s = Signup(secret(), digits, displayName.trim(), System.currentTimeMillis() + signupExpiryMs)
        signups[s.token] = s
        println("Sign-up request from +$digits (${s.displayName}). Operator: curl -X POST $baseUrl/operator/signups/${s.token}/approve (or /reject)")
        return obj("requestToken" to s.token)
    }

    private fun signupStatus(token: String): JsonObject {
        val s = signups[token]?.takeIf { System.currentTimeMillis() < it.expiresAt }
            ?: run { signups.remove(token); throw Fail(404, "SIGNUP_EXPIRED", "The request has expired") }
        return obj("status" to s.status, "token" to s.session?.get("token"), "courier" to s.session?.get("courier"))
    }

    private fun decide(token: String, approve: Boolean): JsonObject {
        val s = signups[token]?.takeIf { it.status == "PENDING" && System.currentTimeMillis() < it.expiresAt }
            ?: throw Fail(404, "SIGNUP_NOT_FOUND", "No pending request")
        s.expiresAt = System.currentTimeMillis() + signupExpiryMs
        s.status = if (approve) "APPROVED" else "REJECTED"
        if (approve) {
            val a = accounts.values.firstOrNull { it.phone == s.phone } ?: run {
                val base = s.displayName.lowercase().filter { it in 'a'..'z' || it.isDigit() }.ifEmpty { "courier" }
                val taken = accounts.values.map { it.username }.toSet()
                person(generateSequence(1) { it + 1 }.map { if (it == 1) base else "$base$it" }.first { it !in taken }, s.displayName, s.phone)
            }
            s.session = session(a)
        }
        return obj("status" to s.status)
    }

    private fun logout(c: Call): JsonObject {
        val token = c.req.getHeader("Authorization")!!.removePrefix("Bearer ").trim()
        tokens.remove(token)
        conns.values.filter { it.token == token }.forEach { it.ws.close(4001, "Signed out") }
        return obj()
    }

    // ── rooms ─────────────────────────────────────────────────────────────────

    internal fun roomFor(id: String, me: Account): Room =
        rooms[id]?.takeIf { me in it.people() } ?: throw Fail(404, "CHAT_ROOM_NOT_FOUND", "No such chat")

    internal fun roomJson(r: Room, v: Account): JsonObject {
        val last = r.messages.lastOrNull { v.id !in it.hiddenFor }
        val people = r.people()
        val others = people.filter { it !== v }
        val flame = r.flameDay?.takeIf { r.flameCount > 0 && !it.isBefore(today().minusDays(1)) }
        return obj(
            "id" to r.id, "kind" to r.kind, "name" to r.name,
            "members" to people.map { memberJson(it, r) },
            "lastMessage" to last?.let(::lastJson), "lastMessageAt" to last?.createdAt,
            "unread" to unreadOf(r, v),
            "canWrite" to true,
            "deliveredUpTo" to others.mapNotNull { r.delivered[it.id] }.maxOrNull(),
            "readUpTo" to others.mapNotNull { r.read[it.id] }.maxOrNull(),
            "server" to r.guild?.let { obj("id" to it.id, "name" to it.name) },
            "channelType" to r.channelType, "topic" to r.topic,
            "archived" to (v.id in r.archived), "favorite" to (v.id in r.favorite),
            "flame" to flame?.let { obj("count" to r.flameCount, "dying" to (it != today())) },
        )
    }

    internal fun unreadOf(r: Room, v: Account): Int {
        val read = r.read[v.id] ?: ""
        return r.messages.count { it.senderId != v.id && v.id !in it.hiddenFor && it.createdAt > read }
    }

    private fun memberJson(a: Account, r: Room) = obj(
        "id" to a.id, "displayName" to a.displayName, "verified" to a.verified, "support" to false, "bot" to a.bot,
        "photoId" to if (a.bot) "photo-${a.id}" else null,
        "keyId" to a.keyId.takeIf { r.kind == "DIRECT" },
        "publicKey" to a.keyId?.takeIf { r.kind == "DIRECT" }?.let { keys[it]?.second },
    )

    internal fun roomFrame(r: Room) = obj("type" to "ROOM", "roomId" to r.id)

    internal fun direct(me: Account, peerId: String): Room {
        val peer = accounts[peerId] ?: throw Fail(404, "NOT_FOUND", "No such person")
        if (peer === me) throw Fail(400, "BAD_REQUEST", "That is you")
        if (peer.bot) return botRoom(me, peer)
        return rooms.values.firstOrNull { it.kind == "DIRECT" && me in it.members && peer in it.members }
            ?: room("DIRECT", null, me, peer).also { frame(it.members, roomFrame(it)) }
    }

    internal fun botRoom(me: Account, bot: Account): Room =
        rooms.values.firstOrNull { it.kind == "BOT" && me in it.members && bot in it.members }
            ?: room("BOT", bot.displayName, me, bot).also { frame(listOf(me), roomFrame(it)) }

    private fun prefs(c: Call): JsonObject {
        val r = roomFor(c[0], c.me)
        c.body.b("archived")?.let { if (it) r.archived += c.me.id else r.archived -= c.me.id }
        c.body.b("favorite")?.let { if (it) r.favorite += c.me.id else r.favorite -= c.me.id }
        return roomJson(r, c.me)
    }

    /** The other people's ticks move on when this one has seen the room's newest message. */
    internal fun deliver(r: Room, a: Account) {
        val last = r.messages.lastOrNull()?.createdAt ?: return
        if ((r.delivered[a.id] ?: "") >= last) return
        r.delivered[a.id] = last
        frame(r.people() - a, obj("type" to "RECEIPT", "roomId" to r.id))
    }

    internal fun markRead(r: Room, a: Account): JsonObject {
        val last = r.messages.lastOrNull()?.createdAt ?: return obj()
        if ((r.read[a.id] ?: "") < last) {
            r.read[a.id] = last
            r.delivered[a.id] = maxOf(last, r.delivered[a.id] ?: "")
            frame(r.people() - a, obj("type" to "RECEIPT", "roomId" to r.id))
        }
        return obj()
    }

    private fun history(r: Room, me: Account, before: String?): List<JsonObject> {
        deliver(r, me)
        return r.messages.filter { me.id !in it.hiddenFor && (before == null || it.id < before) }
            .takeLast(50).map { msgJson(it, me) }
    }

    private fun msgIn(c: Call, index: Int = 1): Msg {
        val r = roomFor(c[0], c.me)
        return r.messages.firstOrNull { it.id == c[index] && c.me.id !in it.hiddenFor }
            ?: throw Fail(404, "CHAT_MESSAGE_NOT_FOUND", "No such message")
    }

    // ── messages ──────────────────────────────────────────────────────────────

    /**
     * Adds a message to [r], tells every member's sockets, moves the ticks of those online and
     * lets the room's bots answer it.
     */
    internal fun post(r: Room, senderType: String, senderId: String, senderName: String, kind: String, fill: Msg.() -> Unit): Msg {
        val at = nowMs()
        val m = Msg("m%012d".format(++msgSeq), r, senderType, senderId, senderName, kind, at, stampOf(at))
        m.fill()
        r.messages += m
        r.read[senderId] = m.createdAt
        r.delivered[senderId] = m.createdAt
        val people = r.people()
        var reached = false
        for (a in people) {
            val sockets = conns.values.filter { it.account === a }
            sockets.forEach { send(it, obj("type" to "MESSAGE", "message" to msgJson(m, a))) }
            if (a.id != senderId && sockets.isNotEmpty()) {
                r.delivered[a.id] = m.createdAt
                reached = true
            }
        }
        if (reached) frame(people.filter { it.id == senderId }, obj("type" to "RECEIPT", "roomId" to r.id))
        val sender = accounts[senderId]
        if (sender != null && !sender.bot) {
            gain(sender, 2)
            if (r.kind == "DIRECT") flame(r, sender)
            later { botsSee(m) }
        }
        return m
    }

    private fun sendMessage(c: Call): Msg {
        val r = roomFor(c[0], c.me)
        val b = c.body
        val kind = b.s("kind") ?: "TEXT"
        val sealed = b.s("sealed")
        if (sealed != null) {
            if (kind != "TEXT" && kind != "LOCATION") throw Fail(400, "BAD_REQUEST", "Only text and places are sealed")
            keysOk(r, c.me, b.need("senderKeyId"), b.need("peerKeyId"))
            return post(r, "COURIER", c.me.id, c.me.displayName, kind) {
                this.sealed = sealed; senderKeyId = b.s("senderKeyId"); peerKeyId = b.s("peerKeyId")
            }
        }
        val forwarded = if (b.b("forwarded") == true) obj("forwarded" to true) else null
        return when (kind) {
            "TEXT" -> {
                val text = b.need("text")
                if (text.isBlank()) throw Fail(400, "BAD_REQUEST", "The message is empty")
                if (text.length > 4000) throw Fail(400, "CHAT_TEXT_TOO_LONG", "At most 4000 characters")
                post(r, "COURIER", c.me.id, c.me.displayName, kind) { this.text = text; extras = forwarded }
            }
            "LOCATION" -> {
                val lat = b.d("lat")?.takeIf { it in -90.0..90.0 }
                val lng = b.d("lng")?.takeIf { it in -180.0..180.0 }
                if (lat == null || lng == null) throw Fail(400, "BAD_REQUEST", "lat and lng are needed")
                post(r, "COURIER", c.me.id, c.me.displayName, kind) { this.lat = lat; this.lng = lng; extras = forwarded }
            }
            else -> throw Fail(400, "BAD_REQUEST", "Unknown kind $kind")
        }
    }

    /** A sealed message must name both people's current keys. */
    private fun keysOk(r: Room, me: Account, senderKeyId: String, peerKeyId: String) {
        if (r.kind != "DIRECT") throw Fail(400, "CHAT_NOT_PRIVATE", "Only direct chats are sealed")
        val peer = r.members.first { it !== me }
        if (peer.keyId == null) throw Fail(409, "CHAT_PEER_NO_KEY", "The other person needs to update the app")
        if (peer.keyId != peerKeyId || me.keyId != senderKeyId) throw Fail(409, "CHAT_KEY_CHANGED", "The keys have changed")
    }

    private fun upload(c: Call): Msg {
        val r = roomFor(c[0], c.me)
        val kind = c.q("kind")
        if (kind != "IMAGE" && kind != "VOICE") throw Fail(400, "BAD_REQUEST", "kind is IMAGE or VOICE")
        if (c.raw.isEmpty()) throw Fail(400, "BAD_REQUEST", "No bytes")
        val sealed = c.q("sealed")
        if (sealed != null) keysOk(r, c.me, c.q("senderKeyId") ?: "", c.q("peerKeyId") ?: "")
        val id = nextId("f") + secret(4)
        media[id] = Media(c.raw, c.req.getHeader("Content-Type")?.substringBefore(';')?.trim() ?: "application/octet-stream")
        return post(r, "COURIER", c.me.id, c.me.displayName, kind) {
            mediaId = id
            if (sealed != null) {
                this.sealed = sealed; senderKeyId = c.q("senderKeyId"); peerKeyId = c.q("peerKeyId")
            } else {
                durationMs = c.q("durationMs")?.toLongOrNull()
            }
        }
    }

    private fun forward(c: Call): Msg {
        val target = roomFor(c[0], c.me)
        val from = roomFor(c.body.need("fromRoomId"), c.me)
        val src = from.messages.firstOrNull { it.id == c.body.need("messageId") && c.me.id !in it.hiddenFor }
            ?: throw Fail(404, "CHAT_MESSAGE_NOT_FOUND", "No such message")
        if (src.sealed != null || src.kind !in setOf("TEXT", "IMAGE", "VOICE", "LOCATION")) {
            throw Fail(400, "CHAT_CANT_FORWARD", "This message can't be forwarded")
        }
        return post(target, "COURIER", c.me.id, c.me.displayName, src.kind) {
            text = src.text; mediaId = src.mediaId; durationMs = src.durationMs; lat = src.lat; lng = src.lng
            extras = obj("forwarded" to true, "entities" to src.extras?.get("entities"))
        }
    }

    private fun delete(c: Call): JsonObject {
        val r = roomFor(c[0], c.me)
        val ids = c.body.list("messageIds")
        if (ids.size > 100) throw Fail(400, "BAD_REQUEST", "At most 100 at once")
        val everyone = c.body.b("forEveryone") == true
        val found = r.messages.filter { it.id in ids && c.me.id !in it.hiddenFor }
        if (everyone) for (m in found) {
            val manages = r.guild?.roles?.get(c.me).let { it == "OWNER" || it == "ADMIN" }
            if (m.senderId != c.me.id && !manages) throw Fail(403, "CHAT_CANT_DELETE", "Only your own messages")
            if (System.currentTimeMillis() - m.at > deleteWindowMs) throw Fail(403, "CHAT_DELETE_TOO_LATE", "Too late to delete for everyone")
        }
        for (m in found) {
            if (everyone) {
                r.messages -= m
                r.pins.removeAll { it.first == m.id }
            } else {
                m.hiddenFor += c.me.id
            }
            frame(if (everyone) r.people() else listOf(c.me), obj("type" to "MESSAGE_DELETED", "roomId" to r.id, "messageId" to m.id))
        }
        return obj("deleted" to found.size)
    }

    private fun react(c: Call, toggle: Boolean): List<JsonObject> {
        val m = msgIn(c)
        val emoji = c.body.s("emoji")
        val mine = m.reactions.filter { it.type == "COURIER" && it.id == c.me.id }
        if (toggle) {
            val e = emoji ?: throw Fail(400, "BAD_REQUEST", "emoji is missing")
            val had = mine.firstOrNull { it.emoji == e }
            if (had != null) m.reactions -= had else m.reactions += Reaction(e, "COURIER", c.me.id)
        } else {
            m.reactions -= mine.toSet()
            if (emoji != null) m.reactions += Reaction(emoji, "COURIER", c.me.id)
        }
        frame(m.room.people(), obj("type" to "MESSAGE_REACTION", "roomId" to m.room.id, "messageId" to m.id, "reactions" to reactionsJson(m)))
        return reactionsJson(m)
    }

    private fun canPin(r: Room, a: Account) = when {
        r.kind == "DISPATCH" -> false
        r.guild != null -> r.guild!!.roles[a] == "OWNER" || r.guild!!.roles[a] == "ADMIN"
        else -> true
    }

    private fun pinsJson(r: Room, me: Account) = obj(
        "pins" to r.pins.reversed().mapNotNull { (id, at) ->
            r.messages.firstOrNull { it.id == id && me.id !in it.hiddenFor }?.let { obj("message" to msgJson(it, me), "pinnedAt" to at) }
        },
        "canPin" to canPin(r, me),
    )

    private fun pin(c: Call, on: Boolean, all: Boolean = false): JsonObject {
        val r = roomFor(c[0], c.me)
        if (!canPin(r, c.me)) throw Fail(403, "CHAT_CANT_PIN", "You can't pin here")
        if (all) {
            r.pins.clear()
        } else {
            val m = msgIn(c)
            r.pins.removeAll { it.first == m.id }
            if (on) r.pins += m.id to stampOf(nowMs())
        }
        frame(r.people(), obj("type" to "PINS", "roomId" to r.id))
        return obj()
    }

    private fun newPoll(c: Call): Msg {
        val r = roomFor(c[0], c.me)
        val question = c.body.need("question").trim()
        val options = c.body.list("options").map { it.trim() }
        if (question.isEmpty() || options.size !in 2..10 || options.any { it.isEmpty() }) {
            throw Fail(400, "POLL_INVALID", "A question and 2 to 10 answers")
        }
        return post(r, "COURIER", c.me.id, c.me.displayName, "POLL") {
            text = question
            poll = Poll(question, options, c.body.b("multiple") == true, c.body.b("anonymous") != false)
        }
    }

    private fun pollChanged(m: Msg) {
        for (a in m.room.people()) {
            frame(listOf(a), obj("type" to "POLL", "roomId" to m.room.id, "messageId" to m.id, "poll" to pollJson(m.poll!!, a)))
        }
    }

    private fun vote(c: Call): JsonObject {
        val m = msgIn(c)
        val p = m.poll ?: throw Fail(404, "CHAT_MESSAGE_NOT_FOUND", "Not a poll")
        if (p.closed) throw Fail(409, "POLL_CLOSED", "The poll is closed")
        val choices = (c.body["choices"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.intOrNull }?.distinct()
            ?: throw Fail(400, "BAD_REQUEST", "choices is missing")
        if (choices.any { it !in p.options.indices } || (!p.multiple && choices.size > 1)) {
            throw Fail(400, "POLL_INVALID", "No such answer")
        }
        if (choices.isEmpty()) p.votes.remove(c.me.id) else p.votes[c.me.id] = choices
        pollChanged(m)
        return pollJson(p, c.me)
    }

    private fun closePoll(c: Call): JsonObject {
        val m = msgIn(c)
        val p = m.poll ?: throw Fail(404, "CHAT_MESSAGE_NOT_FOUND", "Not a poll")
        if (m.senderId != c.me.id) throw Fail(403, "POLL_CANT_CLOSE", "Only its author closes a poll")
        p.closed = true
        pollChanged(m)
        return pollJson(p, c.me)
    }

    // ── buzz, gifts, sparks ───────────────────────────────────────────────────

    private fun buzz(c: Call): Msg {
        val r = roomFor(c[0], c.me)
        if (r.kind != "DIRECT" && r.kind != "DISPATCH") throw Fail(400, "CHAT_CANT_BUZZ", "Buzz a person")
        val key = "${r.id}/${c.me.id}"
        val now = System.currentTimeMillis()
        if (now - (lastBuzz[key] ?: 0) < buzzPauseMs) throw Fail(429, "CHAT_BUZZ_TOO_SOON", "Wait a little before buzzing again")
        lastBuzz[key] = now
        badge(c.me, "FIRST_BUZZ")
        return post(r, "COURIER", c.me.id, c.me.displayName, "BUZZ") {}
    }

    private fun gift(c: Call): Msg {
        val r = roomFor(c[0], c.me)
        val id = c.body.need("gift")
        val price = GIFTS[id] ?: throw Fail(404, "GIFT_NOT_FOUND", "No such gift")
        if (c.me.sparks < price) throw Fail(402, "REWARDS_NOT_ENOUGH", "Not enough sparks")
        c.me.sparks -= price
        c.me.giftsSent++
        badge(c.me, "FIRST_GIFT")
        if (c.me.giftsSent >= 10) badge(c.me, "GENEROUS")
        gain(c.me, price)
        val receivers = if (r.kind == "DIRECT") r.members.filter { it !== c.me } else emptyList()
        receivers.forEach { it.sparks += price / 2 }
        frame(receivers + c.me, obj("type" to "WALLET"))
        return post(r, "COURIER", c.me.id, c.me.displayName, "GIFT") { text = id }
    }

    private fun checkin(a: Account): JsonObject {
        val day = today()
        if (a.lastCheckin == day) return obj("reward" to 0, "streak" to a.streak, "wallet" to walletJson(a))
        a.streak = if (a.lastCheckin == day.minusDays(1)) a.streak + 1 else 1
        a.lastCheckin = day
        val reward = CHECKIN[(a.streak - 1) % CHECKIN.size]
        a.sparks += reward
        if (a.streak >= 7) badge(a, "CHECKIN_7")
        if (a.streak >= 30) badge(a, "CHECKIN_30")
        gain(a, reward)
        frame(listOf(a), obj("type" to "WALLET"))
        return obj("reward" to reward, "streak" to a.streak, "wallet" to walletJson(a))
    }

    private fun badge(a: Account, code: String) {
        if (code in a.badges) return
        a.badges[code] = stampOf(nowMs())
        frame(listOf(a), obj("type" to "WALLET"))
    }

    private fun gain(a: Account, xp: Int) {
        a.xp += xp
        val level = levelOf(a.xp)
        for (l in listOf(10, 25, 50)) if (level >= l) badge(a, "LEVEL_$l")
    }

    /** A flame burns while both people of a direct chat write on consecutive days. */
    private fun flame(r: Room, sender: Account) {
        val day = today()
        r.lastDay[sender.id] = day
        val peer = r.members.first { it !== sender }
        if (r.lastDay[peer.id] != day || r.flameDay == day) return
        r.flameCount = if (r.flameDay == day.minusDays(1)) r.flameCount + 1 else 1
        r.flameDay = day
        for (a in r.members) {
            a.sparks += 5
            for (n in listOf(7, 30, 100)) if (r.flameCount >= n) badge(a, "FLAME_$n")
        }
        frame(r.members, obj("type" to "WALLET"))
    }

    // ── keys, releases ────────────────────────────────────────────────────────

    /** The key id is the lowercase hex of the first 16 bytes of SHA-256 over the decoded key. */
    private fun putKey(me: Account, publicKey: String): JsonObject {
        val decoded = runCatching { Base64.getMimeDecoder().decode(publicKey) }.getOrNull()
            ?.takeIf { it.isNotEmpty() } ?: throw Fail(400, "E2E_BAD_KEY", "Not a key")
        val id = hex(sha256(decoded).copyOf(16))
        keys.putIfAbsent(id, me to publicKey)
        if (keys[id]!!.first !== me) throw Fail(409, "E2E_KEY_TAKEN", "That key belongs to someone else")
        if (me.keyId != id) {
            me.keyId = id
            rooms.values.filter { it.kind == "DIRECT" && me in it.members }.forEach { frame(it.members, roomFrame(it)) }
        }
        return obj("keyId" to id, "publicKey" to publicKey)
    }

    private fun releaseJson(): JsonObject {
        val r = release ?: return obj(
            "available" to false, "versionCode" to 0, "versionName" to "", "size" to 0, "sha256" to "",
            "notes" to "", "downloadPath" to "",
        )
        return obj(
            "available" to true, "versionCode" to r.versionCode, "versionName" to r.versionName, "size" to r.bytes.size,
            "sha256" to r.sha256, "notes" to r.notes, "downloadPath" to "/downloads/courier-${r.versionCode}.apk",
        )
    }
}

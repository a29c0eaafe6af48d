// Stand-in: the state of the Courier server stand-in (see Main.kt) and the JSON it is read and
// written as. Everything lives in memory and is gone when the program stops.
package com.telnelix.courier.server

import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

/** A refusal that goes out as the error envelope. */
class Fail(val status: Int, val code: String, message: String) : Exception(message)

/** A person, or a bot (then [owner] made it, unless it is built in). */
class Account(
    val id: String,
    val username: String,
    val displayName: String,
    val phone: String? = null,
    val password: String? = null,
    val bot: Boolean = false,
    val verified: Boolean = false,
    val owner: Account? = null,
) {
    var keyId: String? = null
    var sparks = 50
    var xp = 0
    var streak = 0
    var lastCheckin: LocalDate? = null
    var giftsSent = 0
    val badges = LinkedHashMap<String, String>()
    var botToken: String? = null
}

class Reaction(val emoji: String, val type: String, val id: String)

class Poll(val question: String, val options: List<String>, val multiple: Boolean, val anonymous: Boolean) {
    var closed = false
    val votes = LinkedHashMap<String, List<Int>>()
}

class Msg(
    val id: String,
    val room: Room,
    val senderType: String,
    val senderId: String,
    val senderName: String,
    val kind: String,
    val at: Long,
    val createdAt: String,
) {
    var text: String? = null
    var mediaId: String? = null
    var durationMs: Long? = null
    var lat: Double? = null
    var lng: Double? = null
    var sealed: String? = null
    var senderKeyId: String? = null
    var peerKeyId: String? = null
    var extras: JsonObject? = null
    var editedAt: String? = null
    var poll: Poll? = null
    val reactions = mutableListOf<Reaction>()
    val hiddenFor = mutableSetOf<String>()
    /** The text a bot's message had before its buttons were pressed, and how often they were. */
    var firstText: String? = null
    var presses = 0
}

/** A chat server ("guild" here, so as not to clash with this program's own name). */
class Guild(val id: String, var name: String, val owner: Account, var inviteCode: String) {
    val roles = LinkedHashMap<Account, String>()
    val channels = mutableListOf<Room>()
}

class Room(val id: String, val kind: String, var name: String? = null) {
    val members = mutableListOf<Account>()
    val messages = mutableListOf<Msg>()
    val read = HashMap<String, String>()
    val delivered = HashMap<String, String>()
    val archived = mutableSetOf<String>()
    val favorite = mutableSetOf<String>()
    val pins = mutableListOf<Pair<String, String>>()
    var guild: Guild? = null
    var channelType: String? = null
    var topic: String? = null
    var flameCount = 0
    var flameDay: LocalDate? = null
    val lastDay = HashMap<String, LocalDate>()

    /** Who is in the room: a channel's people are its server's members. */
    fun people(): List<Account> = guild?.roles?.keys?.toList() ?: members
}

class Media(val bytes: ByteArray, val mime: String)

class Signup(val token: String, val phone: String, val displayName: String, var expiresAt: Long) {
    var status = "PENDING"
    var session: JsonObject? = null
}

class Release(val bytes: ByteArray, val versionCode: Int, val versionName: String, val notes: String) {
    val sha256 = hex(sha256(bytes))
}

// ── JSON ──────────────────────────────────────────────────────────────────────

/** An object of the pairs whose value is not null. */
fun obj(vararg pairs: Pair<String, Any?>): JsonObject =
    JsonObject(pairs.filter { it.second != null }.associate { it.first to js(it.second) })

fun js(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to js(it.value) })
    is Iterable<*> -> JsonArray(v.map { js(it) })
    else -> error("not JSON: $v")
}

private fun JsonObject.prim(k: String) = (this[k] as? JsonPrimitive)?.takeIf { it !is JsonNull }
fun JsonObject.s(k: String): String? = prim(k)?.content
fun JsonObject.need(k: String): String = s(k) ?: throw Fail(400, "BAD_REQUEST", "$k is missing")
fun JsonObject.b(k: String): Boolean? = prim(k)?.booleanOrNull
fun JsonObject.d(k: String): Double? = prim(k)?.doubleOrNull
fun JsonObject.l(k: String): Long? = prim(k)?.longOrNull
fun JsonObject.list(k: String): List<String> =
    (this[k] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.takeIf { p -> p !is JsonNull }?.content } ?: emptyList()

fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)
fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }

val STAMP: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)
fun stampOf(ms: Long): String = STAMP.format(Instant.ofEpochMilli(ms))
fun today(): LocalDate = LocalDate.now(ZoneOffset.UTC)

fun courierJson(a: Account) = obj(
    "id" to a.id, "username" to a.username, "displayName" to a.displayName, "verified" to a.verified, "support" to false,
)

fun contactJson(a: Account) = obj(
    "id" to a.id, "displayName" to a.displayName, "verified" to a.verified, "support" to false, "bot" to a.bot,
)

fun pollJson(p: Poll, viewer: Account) = obj(
    "question" to p.question,
    "options" to p.options.mapIndexed { i, text -> obj("text" to text, "votes" to p.votes.values.count { i in it }) },
    "totalVoters" to p.votes.size,
    "multiple" to p.multiple,
    "anonymous" to p.anonymous,
    "closed" to p.closed,
    "voters" to if (p.anonymous) null else p.options.indices.map { i ->
        p.votes.filterValues { i in it }.keys.map { obj("type" to "COURIER", "id" to it) }
    },
    "mine" to (p.votes[viewer.id] ?: emptyList()),
)

fun msgJson(m: Msg, viewer: Account) = obj(
    "id" to m.id, "roomId" to m.room.id,
    "sender" to obj("type" to m.senderType, "id" to m.senderId, "name" to m.senderName),
    "kind" to m.kind, "text" to m.text, "mediaId" to m.mediaId, "durationMs" to m.durationMs,
    "lat" to m.lat, "lng" to m.lng,
    "sealed" to m.sealed, "senderKeyId" to m.senderKeyId, "peerKeyId" to m.peerKeyId,
    "createdAt" to m.createdAt, "extras" to m.extras, "editedAt" to m.editedAt,
    "reactions" to reactionsJson(m),
    "poll" to m.poll?.let { pollJson(it, viewer) },
)

fun reactionsJson(m: Msg) = m.reactions.map { obj("emoji" to it.emoji, "type" to it.type, "id" to it.id) }

fun lastJson(m: Msg) = obj(
    "senderId" to m.senderId, "senderName" to m.senderName, "senderType" to m.senderType, "kind" to m.kind,
    "text" to m.text, "sealed" to m.sealed, "senderKeyId" to m.senderKeyId, "peerKeyId" to m.peerKeyId,
    "createdAt" to m.createdAt,
)

/** The gifts of the catalogue and their prices in sparks. */
val GIFTS = linkedMapOf("rose" to 5, "heart" to 10, "party" to 20, "rocket" to 50, "crown" to 100, "lion" to 200)

/** The check-in rewards of a streak's days, as the app's Sparks screen shows them; day 8 starts over. */
val CHECKIN = listOf(5, 10, 15, 20, 30, 40, 50)

/** XP needed to reach [level]: 0, 50, 150, 300, ... up to level 50. */
fun levelXp(level: Int) = 25 * level * (level - 1)
fun levelOf(xp: Int) = (1..50).last { levelXp(it) <= xp }

fun walletJson(a: Account): JsonObject {
    val level = levelOf(a.xp)
    val claimed = a.lastCheckin == today()
    val alive = claimed || a.lastCheckin == today().minusDays(1)
    val streak = if (alive) a.streak else 0
    return obj(
        "sparks" to a.sparks, "xp" to a.xp, "level" to level, "levelXp" to levelXp(level),
        "nextXp" to if (level < 50) levelXp(level + 1) else null,
        "checkin" to obj("streak" to streak, "claimedToday" to claimed, "nextReward" to CHECKIN[streak % CHECKIN.size]),
        "badges" to a.badges.map { obj("badge" to it.key, "earnedAt" to it.value) },
        "gifts" to GIFTS.map { obj("id" to it.key, "price" to it.value) },
    )
}

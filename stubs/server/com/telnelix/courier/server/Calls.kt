// Stand-in: the call relay of the Courier server stand-in (see Main.kt): rings, joins, ends and
// passes each call's signals between sockets by their `connId`. Group rooms and voice channels
// are meshes; Dispatch takes no calls here.
package com.telnelix.courier.server

import java.util.concurrent.ScheduledFuture
import kotlinx.serialization.json.JsonObject

/** A call: [joined] are the sockets in it, [ringing] those being rung. [peer] is a 1:1 call's callee. */
class CallRun(val id: String, val kind: String, val room: Room?, val caller: Account?, val peer: Account?) {
    val joined = LinkedHashSet<Conn>()
    val ringing = LinkedHashSet<Conn>()
    var answeredAt = 0L
    var timer: ScheduledFuture<*>? = null
}

private fun party(c: Conn) = obj(
    "connId" to c.id, "id" to c.account.id, "name" to c.account.displayName, "type" to "COURIER",
    "verified" to c.account.verified, "support" to false,
)

private fun CourierServer.tell(c: Conn, type: String, call: String, vararg more: Pair<String, Any?>) =
    send(c, obj("type" to type, "callId" to call, *more))

private fun CourierServer.busy(c: Conn) = calls.values.any { c in it.joined || c in it.ringing }

internal fun CourierServer.voiceRosters(a: Account): List<JsonObject> =
    calls.values.filter { it.kind == "VOICE" && a in it.room!!.people() && it.joined.isNotEmpty() }.map { roster(it) }

private fun roster(call: CallRun) = obj(
    "roomId" to call.room!!.id,
    "people" to call.joined.map { obj("connId" to it.id, "id" to it.account.id, "name" to it.account.displayName) },
)

private fun CourierServer.rosterChanged(call: CallRun) =
    frame(call.room!!.people(), JsonObject(mapOf("type" to js("VOICE_STATE")) + roster(call)))

internal fun CourierServer.callFrame(c: Conn, type: String, frame: JsonObject) {
    if (type == "CALL_START") return start(c, frame["to"] as? JsonObject ?: return)
    val callId = frame.s("callId") ?: return
    val call = calls[callId]
    when (type) {
        "CALL_ACCEPT" -> if (call == null || c !in call.ringing) tell(c, "CALL_ENDED", callId, "reason" to "CANCELLED") else accept(c, call)
        "CALL_DECLINE" -> call?.let { decline(c, it, "DECLINED") }
        "CALL_HANGUP" -> call?.let { leave(c, it, "HANGUP") }
        "CALL_INVITE" -> if (call == null || c !in call.joined || call.kind == "VOICE") {
            tell(c, "CALL_INVITE_FAILED", callId, "reason" to "GONE")
        } else {
            invite(c, call, frame["to"] as? JsonObject ?: return)
        }
        "CALL_SIGNAL" -> {
            val to = conns[frame.s("to")]
            if (call != null && c in call.joined && to != null && to in call.joined) {
                tell(to, "CALL_SIGNAL", callId, "from" to c.id, "data" to frame["data"])
            }
        }
    }
}

private fun CourierServer.start(c: Conn, to: JsonObject) {
    val id = "call" + secret(6)
    val me = c.account
    fun end(reason: String) = tell(c, "CALL_ENDED", id, "reason" to reason)
    when (to.s("type")) {
        "COURIER" -> {
            val peer = accounts[to.s("id")]?.takeIf { !it.bot && it !== me } ?: return end("UNAVAILABLE")
            val sockets = conns.values.filter { it.account === peer }
            if (sockets.isEmpty()) return end("UNAVAILABLE")
            if (sockets.all { busy(it) }) return end("BUSY")
            val call = CallRun(id, "ONE", null, me, peer).also { calls[id] = it }
            call.joined += c
            tell(c, "CALL_RINGING", id)
            ring(call, c, sockets.filter { !busy(it) }, null)
        }
        "ROOM" -> {
            val room = rooms[to.s("roomId")]?.takeIf { it.kind == "GROUP" && me in it.members } ?: return end("UNAVAILABLE")
            val sockets = conns.values.filter { it.account in room.members && it.account !== me && !busy(it) }
            if (sockets.isEmpty()) return end("UNAVAILABLE")
            val call = CallRun(id, "GROUP", room, me, null).also { calls[id] = it }
            call.joined += c
            tell(c, "CALL_RINGING", id)
            ring(call, c, sockets, obj("name" to room.name))
        }
        "VOICE" -> {
            val room = rooms[to.s("roomId")]?.takeIf { it.channelType == "VOICE" && me in it.people() } ?: return end("UNAVAILABLE")
            val call = calls.values.firstOrNull { it.room === room } ?: CallRun(id, "VOICE", room, null, null).also { calls[id] = it }
            tell(c, "CALL_JOINED", call.id, "voice" to obj("roomId" to room.id), "peers" to call.joined.map(::party))
            call.joined.forEach { tell(it, "CALL_PEER_JOINED", call.id, "peer" to party(c)) }
            call.joined += c
            rosterChanged(call)
        }
        else -> end("UNAVAILABLE")
    }
}

/** Rings [sockets] for [call]; whoever is still ringing after the ring time misses it. */
private fun CourierServer.ring(call: CallRun, from: Conn, sockets: List<Conn>, group: JsonObject?) {
    for (s in sockets) {
        call.ringing += s
        tell(s, "CALL_INCOMING", call.id,
            "from" to obj("name" to from.account.displayName, "type" to "COURIER", "verified" to from.account.verified, "support" to false),
            "group" to group, "participants" to call.joined.map(::party))
    }
    call.timer?.cancel(false)
    call.timer = later(ringMs) {
        if (calls[call.id] !== call) return@later
        call.ringing.forEach { tell(it, "CALL_ENDED", call.id, "reason" to "CANCELLED") }
        call.ringing.clear()
        if (call.joined.size < 2) end(call, if (call.answeredAt == 0L) "NO_ANSWER" else "HANGUP")
    }
}

private fun CourierServer.accept(c: Conn, call: CallRun) {
    call.ringing -= c
    call.ringing.filter { it.account === c.account }.forEach {
        call.ringing -= it
        tell(it, "CALL_ENDED", call.id, "reason" to "ANSWERED_ELSEWHERE")
    }
    tell(c, "CALL_JOINED", call.id, "peers" to call.joined.map(::party))
    call.joined.forEach { tell(it, "CALL_PEER_JOINED", call.id, "peer" to party(c)) }
    call.joined += c
    if (call.answeredAt == 0L) call.answeredAt = System.currentTimeMillis()
    if (call.ringing.isEmpty()) call.timer?.cancel(false)
}

/** A rung socket says no (or goes away); when no one is left to answer, the caller hears [reason]. */
private fun CourierServer.decline(c: Conn, call: CallRun, reason: String) {
    if (!call.ringing.remove(c)) return
    call.ringing.filter { it.account === c.account }.forEach {
        call.ringing -= it
        tell(it, "CALL_ENDED", call.id, "reason" to "CANCELLED")
    }
    if (call.ringing.isEmpty() && call.joined.size < 2) end(call, reason)
}

private fun CourierServer.leave(c: Conn, call: CallRun, reason: String) {
    if (c in call.ringing) return decline(c, call, if (reason == "HANGUP") "DECLINED" else "UNAVAILABLE")
    if (!call.joined.remove(c)) return
    call.joined.forEach { tell(it, "CALL_PEER_LEFT", call.id, "connId" to c.id) }
    when {
        call.kind == "VOICE" -> {
            rosterChanged(call)
            if (call.joined.isEmpty()) calls.remove(call.id)
        }
        call.answeredAt == 0L && call.joined.isEmpty() -> {
            call.ringing.forEach { tell(it, "CALL_ENDED", call.id, "reason" to "CANCELLED") }
            call.ringing.clear()
            end(call, "CANCELLED")
        }
        call.joined.size < 2 && call.ringing.isEmpty() -> end(call, reason)
    }
}

/** Ends [call] for those still in it, and logs a 1:1 call in the two people's chat. */
private fun CourierServer.end(call: CallRun, reason: String) {
    call.timer?.cancel(false)
    calls.remove(call.id)
    call.joined.forEach { tell(it, "CALL_ENDED", call.id, "reason" to reason) }
    call.joined.clear()
    val caller = call.caller ?: return
    val peer = call.peer ?: return
    val answered = call.answeredAt != 0L
    post(direct(caller, peer.id), "COURIER", caller.id, caller.displayName, "CALL") {
        text = if (answered) "ANSWERED" else if (reason == "NO_ANSWER") "NO_ANSWER" else "MISSED"
        if (answered) durationMs = System.currentTimeMillis() - call.answeredAt
    }
}

private fun CourierServer.invite(c: Conn, call: CallRun, to: JsonObject) {
    fun fail(reason: String) = tell(c, "CALL_INVITE_FAILED", call.id, "reason" to reason)
    val peer = accounts[to.s("id")]?.takeIf { to.s("type") == "COURIER" && !it.bot } ?: return fail("UNAVAILABLE")
    if ((call.joined + call.ringing).any { it.account === peer }) return fail("BUSY")
    if (call.joined.size + call.ringing.size >= 8) return fail("FULL")
    val sockets = conns.values.filter { it.account === peer }
    if (sockets.isEmpty()) return fail("UNAVAILABLE")
    if (sockets.all { busy(it) }) return fail("BUSY")
    ring(call, c, sockets.filter { !busy(it) }, call.room?.let { obj("name" to it.name) })
}

/** A closed socket leaves its calls. */
internal fun CourierServer.left(c: Conn) {
    calls.values.filter { c in it.joined || c in it.ringing }.forEach { leave(c, it, "FAILED") }
}

/** [people] leave the voice call of [room], if it has one. */
internal fun CourierServer.voiceOut(room: Room, people: Collection<Account>) {
    val call = calls.values.firstOrNull { it.kind == "VOICE" && it.room === room } ?: return
    call.joined.filter { it.account in people }.forEach {
        tell(it, "CALL_ENDED", call.id, "reason" to "HANGUP")
        leave(it, call, "HANGUP")
    }
}

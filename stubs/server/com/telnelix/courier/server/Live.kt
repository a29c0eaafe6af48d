// Stand-in: the live socket of the Courier server stand-in (see Main.kt): `/ws/chat?token=`,
// HELLO, presence, typing and the frames the other parts send.
package com.telnelix.courier.server

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import okhttp3.HttpUrl
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse

/** One open socket; calls and voice rosters name it by [id] (the `connId`). */
class Conn(val id: String, val account: Account, val token: String, val ws: WebSocket)

internal fun CourierServer.send(c: Conn, frame: JsonObject) {
    c.ws.send(frame.toString())
}

/** Sends [frame] to every socket of [people]. */
internal fun CourierServer.frame(people: Collection<Account>, frame: JsonObject) {
    conns.values.filter { it.account in people }.forEach { send(it, frame) }
}

internal fun CourierServer.online(a: Account) = conns.values.any { it.account === a }

/** A bad token is refused with 401 before the upgrade. */
internal fun CourierServer.socket(url: HttpUrl): MockResponse {
    val token = url.queryParameter("token") ?: ""
    val account = tokens[token] ?: return MockResponse().setResponseCode(401)
        .setHeader("Content-Type", "application/json; charset=utf-8")
        .setBody(obj("success" to false, "error" to obj("code" to "UNAUTHORIZED", "message" to "Sign in again")).toString())
    return MockResponse().withWebSocketUpgrade(Listener(this, account, token))
}

private class Listener(val server: CourierServer, val account: Account, val token: String) : WebSocketListener() {
    var conn: Conn? = null

    override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(server.lock) { open(webSocket) }

    private fun open(webSocket: WebSocket) {
        // The token may have been revoked between the upgrade and now.
        if (server.tokens[token] !== account) {
            webSocket.close(4001, "Signed out")
            return
        }
        val c = Conn(server.nextId("k"), account, token, webSocket)
        val wasOnline = server.online(account)
        server.conns[c.id] = c
        conn = c
        server.send(c, server.hello(account))
        if (!wasOnline) server.presence(account, true)
        server.rooms.values.filter { account in it.people() }.forEach { server.deliver(it, account) }
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        val frame = runCatching { Json.parseToJsonElement(text).jsonObject }.getOrNull() ?: return
        synchronized(server.lock) {
            val c = conn ?: return
            runCatching { server.onFrame(c, frame) }.onFailure { it.printStackTrace() }
        }
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        webSocket.close(1000, null)
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = gone()

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone()

    private fun gone() = synchronized(server.lock) { drop() }

    private fun drop() {
        val c = conn ?: return
        conn = null
        server.conns.remove(c.id)
        server.left(c)
        if (!server.online(account)) server.presence(account, false)
    }
}

internal fun CourierServer.hello(a: Account) = obj(
    "type" to "HELLO",
    "online" to conns.values.map { it.account.id }.distinct(),
    "voice" to voiceRosters(a),
)

internal fun CourierServer.presence(a: Account, online: Boolean) {
    conns.values.filter { it.account !== a }
        .forEach { send(it, obj("type" to "PRESENCE", "courierId" to a.id, "online" to online)) }
}

internal fun CourierServer.onFrame(c: Conn, frame: JsonObject) {
    val type = frame.s("type") ?: return
    when {
        type == "TYPING" -> {
            val room = rooms[frame.s("roomId")]?.takeIf { c.account in it.people() } ?: return
            frame(room.people() - c.account, obj(
                "type" to "TYPING", "roomId" to room.id,
                "from" to obj("id" to c.account.id, "name" to c.account.displayName, "type" to "COURIER"),
            ))
        }
        type.startsWith("CALL_") -> callFrame(c, type, frame)
    }
}

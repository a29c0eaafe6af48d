package com.telnelix.courier.live

import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Chat socket rules:
 *
 * - Auto-reconnect with backoff while online.
 * - An auth-rejection close (code 4001, or an HTTP 401 handshake) never
 *   reconnects -- the token is revoked. Report it and stop.
 * - A deliberate [disconnect] closes with a normal close code (1000), which
 *   does NOT count as an auth rejection either.
 */
class ChatSocket(
    private val client: OkHttpClient,
    private val json: Json,
    private val scope: CoroutineScope,
) {
    private val lock = Any()
    private var url: String? = null
    private var socket: WebSocket? = null
    private var retry: Job? = null

    /** Bumped on every open and on disconnect so a stale socket's callbacks can't re-arm state. */
    private var generation = 0
    private var attempt = 0

    private val incoming = MutableSharedFlow<JsonObject>(extraBufferCapacity = 256)
    val frames: SharedFlow<JsonObject> = incoming.asSharedFlow()

    private val isConnected = MutableStateFlow(false)
    val connected: StateFlow<Boolean> = isConnected.asStateFlow()

    /** Fired when the server rejects the token. */
    private val revokedEvents = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val revoked: SharedFlow<Unit> = revokedEvents.asSharedFlow()

    /** Open a socket to [address] and keep it up. */
    fun connect(address: String) {
        synchronized(lock) {
            // The same address with a live or pending socket is a no-op, so repeated calls don't
            // tear down a working connection.
            if (url == address && socket != null) return
            url = address
            attempt = 0
            open()
        }
    }

    /** Close for good. */
    fun disconnect() {
        synchronized(lock) {
            url = null
            retry?.cancel()
            // Bumping before close makes the closing socket's callbacks stale, so its normal close
            // never schedules a retry.
            generation++
            socket?.close(NORMAL_CLOSE, "bye")
            socket = null
            isConnected.value = false
        }
    }

    /** Reconnects right away instead of waiting for the backoff timer. */
    fun reconnectNow() {
        synchronized(lock) {
            // Acts only while a url is set and the socket is down.
            if (url == null || isConnected.value) return
            attempt = 0
            open()
        }
    }

    /**
     * Send a client frame. Returns false -- without throwing -- if there is no
     * open socket.
     */
    fun send(frame: JsonObject): Boolean {
        val s = synchronized(lock) { socket } ?: return false
        return s.send(json.encodeToString(JsonObject.serializer(), frame))
    }

    private fun open() {
        val address = url ?: return
        retry?.cancel()
        // The old socket is cancelled, and the bump below makes its late callbacks be ignored, so
        // it stops counting as connected here.
        socket?.cancel()
        isConnected.value = false
        val generationAtOpen = ++generation
        socket = client.newWebSocket(Request.Builder().url(address).build(), Listener(generationAtOpen))
    }

    private fun scheduleRetry(mine: Int) {
        synchronized(lock) {
            // A stale generation or a cleared url means disconnect or a newer open already took
            // over.
            if (mine != generation || url == null) return
            socket = null
            // The shift is capped at 5. Attempt 0 gives 1000 ms and 1 gives 2000 ms. Attempt 5 and
            // up give 32000, clamped to 30000. Each pause adds 0–499 ms of jitter.
            val delayMs = (BASE_PAUSE_MS shl attempt.coerceAtMost(5)).coerceAtMost(MAX_PAUSE_MS) +
                Random.nextLong(0, 500)
            attempt++
            retry?.cancel()
            retry = scope.launch {
                delay(delayMs)
                synchronized(lock) {
                    // Checked again after the delay, because disconnect or reconnectNow may have
                    // run meanwhile.
                    if (mine == generation && url != null) open()
                }
            }
        }
    }

    private fun signedOut(mine: Int) {
        synchronized(lock) {
            if (mine != generation) return
            url = null
            socket = null
        }
        // Emitted outside the lock. With no collector, the event is dropped.
        revokedEvents.tryEmit(Unit)
    }

    private inner class Listener(private val mine: Int) : WebSocketListener() {
        private fun current(): Boolean = synchronized(lock) { mine == generation }

        override fun onOpen(webSocket: WebSocket, response: Response) {
            // A successful open restarts backoff from the base pause. Checked and set under the
            // lock, so a disconnect can't come in between.
            synchronized(lock) {
                if (!current()) return
                attempt = 0
                isConnected.value = true
            }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            if (!current()) return
            // Text that isn't a JSON object is dropped.
            val frame = runCatching { json.parseToJsonElement(text).jsonObject }.getOrNull() ?: return
            // The frame is lost if the 256-frame buffer is full.
            incoming.tryEmit(frame)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // Echoing the code completes the close handshake, so onClosed follows.
            webSocket.close(code, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            if (!current()) return
            isConnected.value = false
            // Only 4001 stops. Any other server close, 1000 included, retries.
            if (code == SIGNED_OUT) signedOut(mine) else scheduleRetry(mine)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            if (!current()) return
            isConnected.value = false
            // The upgrade failed with 401: a rejected bearer token.
            if (response?.code == 401) signedOut(mine) else scheduleRetry(mine)
        }
    }

    private companion object {
        const val SIGNED_OUT = 4001
        const val NORMAL_CLOSE = 1000
        const val BASE_PAUSE_MS = 1_000L
        const val MAX_PAUSE_MS = 30_000L
    }
}

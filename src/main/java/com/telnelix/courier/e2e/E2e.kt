package com.telnelix.courier.e2e

import android.content.Context
import com.telnelix.courier.data.ApiException
import com.telnelix.courier.data.CourierApi
import com.telnelix.courier.data.Message
import com.telnelix.courier.data.Room
import java.io.File
import java.security.PublicKey
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * Seal and open chat payloads of private rooms.
 *
 * A room key is derived from this account's private key and the peer's
 * public key; derived room keys and fetched public keys are cached by keyId.
 */
class E2e(
    private val context: Context,
    private val api: CourierApi,
    private val json: Json,
    private val accountId: () -> String?,
) {
    /** Key store of the current account, cached by account id. */
    private var keyStore: Pair<String, E2eKeys>? = null
    /**
     * Volatile because clear() resets this outside the publishing mutex.
     */
    @Volatile
    private var publishedFor: String? = null
    private val publicKeys = ConcurrentHashMap<String, String>()
    private val roomKeys = ConcurrentHashMap<String, ByteArray>()
    /**
     * Serializes publish so concurrent callers do not create or upload a key twice.
     */
    private val publishing = Mutex()

    private fun keys(): E2eKeys? {
        val account = accountId() ?: return null
        val current = keyStore
        if (current != null && current.first == account) return current.second
        // A different account replaces the cached store instead of reusing the previous account's
        // keys.
        return E2eKeys(context, account).also { keyStore = account to it }
    }

    /**
     * Make sure this device has a current key on the server, and return the
     * local keyId.
     */
    suspend fun publish(force: Boolean = false): String? = publishing.withLock {
        val accountId = accountId() ?: return null
        val keys = keys() ?: return null
        val (keyId, publicKey) = withContext(Dispatchers.Default) {
            keys.current() ?: keys.create()
        }
        // Caches our own public key so keyFor can resolve it without a network call.
        publicKeys[keyId] = publicKey
        // The marker pairs account and keyId, so a different account or a new key republishes. A
        // forced call always uploads.
        if (force || publishedFor != "$accountId|$keyId") {
            api.putKey(publicKey)
            publishedFor = "$accountId|$keyId"
        }
        keyId
    }

    /**
     * Open a sealed message's text and location. Non-sealed messages pass
     * through untouched; a message that cannot be decrypted is marked
     * [Message.locked].
     */
    suspend fun open(message: Message): Message {
        val sealed = message.sealed ?: return message
        val key = keyFor(message.senderKeyId, message.peerKeyId)
            ?: return message.copy(locked = true)
        // Both a decryption failure and malformed JSON mark the message locked.
        val body = runCatching {
            json.parseToJsonElement(E2eCrypto.open(key, sealed)).jsonObject
        }.getOrNull() ?: return message.copy(locked = true)
        return message.copy(
            text = body.string("t"),
            lat = body["lat"]?.jsonPrimitive?.doubleOrNull,
            lng = body["lng"]?.jsonPrimitive?.doubleOrNull,
            durationMs = body["d"]?.jsonPrimitive?.longOrNull ?: message.durationMs,
        )
    }

    /**
     * Open the room-list preview of a sealed last message. Without a key the
     * room is returned unchanged.
     */
    suspend fun openPreview(room: Room): Room {
        val last = room.lastMessage ?: return room
        val sealed = last.sealed ?: return room
        val key = keyFor(last.senderKeyId, last.peerKeyId) ?: return room
        val text = runCatching {
            json.parseToJsonElement(E2eCrypto.open(key, sealed)).jsonObject.string("t")
        }.getOrNull()
        // If opening fails, the preview text becomes null.
        return room.copy(lastMessage = last.copy(text = text))
    }

    /** Fetch and decrypt a sealed attachment, caching the plaintext on disk. */
    suspend fun mediaFile(message: Message): File? {
        val id = message.mediaId ?: return null
        val directory = File(context.cacheDir, "e2e").apply { mkdirs() }
        val target = File(directory, id)
        // Rejects a mediaId that would resolve outside the e2e cache directory, such as one
        // containing "..".
        if (!target.canonicalPath.startsWith(directory.canonicalPath + File.separator)) return null
        // A zero-length file counts as missing, so an empty cached file is fetched again.
        if (target.exists() && target.length() > 0) return target
        val key = keyFor(message.senderKeyId, message.peerKeyId) ?: return null
        return runCatching {
            val bytes = withContext(Dispatchers.Default) { E2eCrypto.openBytes(key, api.mediaBytes(id)) }
            withContext(Dispatchers.IO) { target.writeBytes(bytes) }
            target
        }.getOrNull()
    }

    companion object {
        /** Query parameter name for sealed media. */
        const val E2E_PARAM = "e2e"
    }

    /** The `e2e=` query for a sealed message's media, or `null` for plaintext. */
    fun mediaQuery(message: Message): String? {
        if (message.sealed == null) return null
        val senderKeyId = message.senderKeyId ?: return null
        val peerKeyId = message.peerKeyId ?: return null
        return "$E2E_PARAM=$senderKeyId.$peerKeyId"
    }

    /** Decrypt a media body, blocking the calling thread. */
    @Throws(InterruptedException::class)
    fun openMediaBlocking(senderKeyId: String, peerKeyId: String, bytes: ByteArray): ByteArray? =
        runBlocking {
            val key = keyFor(senderKeyId, peerKeyId) ?: return@runBlocking null
            runCatching { E2eCrypto.openBytes(key, bytes) }.getOrNull()
        }

    /**
     * Seal and deliver a text message, republishing keys once if needed. Only DIRECT rooms are
     * sealed: for any other room the sends here give null, and the caller sends in the clear.
     */
    suspend fun sendText(room: Room, selfId: String, text: String): Message? =
        sendSealed(room, selfId, "TEXT", buildJsonObject { put("t", text) })

    suspend fun sendLocation(room: Room, selfId: String, lat: Double, lng: Double): Message? =
        sendSealed(room, selfId, "LOCATION", buildJsonObject { put("lat", lat); put("lng", lng) })

    /** Seal and deliver a media attachment of the given [kind]. */
    suspend fun sendMedia(
        room: Room,
        selfId: String,
        kind: String,
        bytes: ByteArray,
        durationMs: Long?,
    ): Message? {
        if (room.kind != "DIRECT") return null
        val sent = retrying(room) { current ->
            val (key, senderKeyId, peerKeyId) = sealing(current, selfId)
            // With no duration the sealed metadata is an empty JSON object.
            val meta = E2eCrypto.seal(key, json.encodeToString(buildJsonObject {
                if (durationMs != null) put("d", durationMs)
            }))
            val sealedBytes = withContext(Dispatchers.Default) { E2eCrypto.sealBytes(key, bytes) }
            api.sendSealedMedia(current.id, kind, sealedBytes, meta, senderKeyId, peerKeyId)
        }
        // Decrypt the returned message for local display.
        return open(sent)
    }

    private suspend fun sendSealed(
        room: Room,
        selfId: String,
        kind: String,
        body: JsonObject,
    ): Message? {
        if (room.kind != "DIRECT") return null
        val sent = retrying(room) { current ->
            val (key, senderKeyId, peerKeyId) = sealing(current, selfId)
            val sealed = E2eCrypto.seal(key, json.encodeToString(body))
            api.sendSealed(current.id, kind, sealed, senderKeyId, peerKeyId)
        }
        return open(sent)
    }

    /** Run [block] once more against fresh room data if either key changed. */
    private suspend fun <T> retrying(room: Room, block: suspend (Room) -> T): T = try {
        block(room)
    } catch (exception: ApiException) {
        // Only these two codes are retried. Any other error, and any failure on the second
        // attempt, reaches the caller.
        if (exception.code != "CHAT_KEY_CHANGED" && exception.code != "CHAT_PEER_NO_KEY") throw exception
        publish(force = true)
        // The room is fetched again so the retry sees the peer's current keyId and public key.
        block(api.room(room.id))
    }

    /** Resolve the peer's key and derive our room key with it. */
    private suspend fun sealing(room: Room, selfId: String): Triple<ByteArray, String, String> {
        // Publishing first ensures our current key is on the server before anything is sealed with
        // it.
        val senderKeyId = publish() ?: throw ApiException(401, "UNAUTHORIZED", "Not signed in")
        val peer = room.peer(selfId)
            ?: throw ApiException(404, "CHAT_ROOM_NOT_FOUND", "No one to write to")
        val peerKeyId = peer.keyId
            ?: throw ApiException(409, "CHAT_PEER_NO_KEY", "The other person needs to update the app")
        // Seeds the cache with the key the room already carries, so keyFor need not fetch it.
        peer.publicKey?.let { publicKeys[peerKeyId] = it }
        val key = keyFor(senderKeyId, peerKeyId)
            ?: throw ApiException(409, "CHAT_KEY_CHANGED", "Keys unavailable")
        return Triple(key, senderKeyId, peerKeyId)
    }

    /** Derive (and cache) the room key for two keyIds, or null if we hold neither side. */
    private suspend fun keyFor(sender: String?, peer: String?): ByteArray? {
        val senderKeyId = sender ?: return null
        val peerKeyId = peer ?: return null
        // The two keyIds are sorted so sender and receiver share one cache entry; "k2" and "k1"
        // both give "k1|k2".
        val roomKeyId = listOf(senderKeyId, peerKeyId).sorted().joinToString("|")
        roomKeys[roomKeyId]?.let { return it }

        val keys = keys() ?: return null
        val mine: String
        val theirs: String
        when {
            // Whichever keyId this account's store holds is ours, so the same code opens messages
            // we sent and messages we received.
            keys.publicKeyB64(senderKeyId) != null -> { mine = senderKeyId; theirs = peerKeyId }
            keys.publicKeyB64(peerKeyId) != null -> { mine = peerKeyId; theirs = senderKeyId }
            else -> return null // neither key is ours
        }
        val privateKey = withContext(Dispatchers.Default) { keys.privateKey(mine) } ?: return null
        val theirPublicKey = publicKey(theirs) ?: return null
        val key = withContext(Dispatchers.Default) {
            // The keyIds go in the message's sender/peer order, not mine/theirs order, so both
            // sides pass the same arguments.
            E2eCrypto.roomKey(privateKey, theirPublicKey, senderKeyId, peerKeyId)
        }
        roomKeys[roomKeyId] = key
        return key
    }

    private suspend fun publicKey(keyId: String): PublicKey? {
        // Lookup order is memory cache, then this account's own store, then the server. Only
        // server results are cached here, and a failed fetch gives null.
        val base64 = publicKeys[keyId]
            ?: keys()?.publicKeyB64(keyId)
            ?: runCatching { api.key(keyId).publicKey }.getOrNull()?.also { publicKeys[keyId] = it }
            ?: return null
        return runCatching { E2eCrypto.publicKeyOf(base64) }.getOrNull()
    }

    /** Forget all cached keys and publish state. */
    fun clear() {
        keyStore = null
        publishedFor = null
        // Drops derived room keys too, so a later account cannot reuse them.
        roomKeys.clear()
        publicKeys.clear()
    }

    private fun JsonObject.string(name: String): String? =
        this[name]?.jsonPrimitive?.contentOrNull
}

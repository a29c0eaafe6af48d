package com.telnelix.courier.call

import android.content.Context
import com.telnelix.courier.data.CourierApi
import com.telnelix.courier.data.IceServer
import com.telnelix.courier.live.ChatSocket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

/**
 * Places and takes calls (1:1, group room, dispatch or voice channel), wiring the
 * local microphone to one [RtcEngine] peer connection per party.
 *
 * Signalling rides the shared chat socket.
 */
class CallManager(
    context: Context,
    private val api: CourierApi,
    private val socket: ChatSocket,
    scope: CoroutineScope,
) {
    private val appContext = context.applicationContext
    /**
     * Every public action, inbound frame and link event runs on this single-threaded dispatcher,
     * so links, source, track, ice and the read-copy-write updates of _state are never touched
     * concurrently. Suspension points such as the ICE fetch still let other work run in between.
     */
    private val serial = Dispatchers.Default.limitedParallelism(1)
    private val scope = CoroutineScope(scope.coroutineContext + serial)

    private val _state = MutableStateFlow(CallState())
    val state: StateFlow<CallState> = _state.asStateFlow()

    /** One WebRTC engine, built on first use and reused. */
    private val engine: RtcEngine by lazy { RtcEngine(appContext) }

    private val audio = CallAudio(appContext)
    private val ringer = Ringer(appContext)

    /**
     * The microphone + TURN credentials for the current call, acquired lazily and
     * reused by every link, then released at end of call.
     */
    private var source: AudioSource? = null
    private var track: AudioTrack? = null
    private var ice: List<IceServer>? = null

    /** An open RTC link to one party in the call, keyed by connId in [links]. */
    private class Link(val pc: PeerConnection) {
        val pendingIce = mutableListOf<IceCandidate>()
        var remoteSet = false
        var connected = false
    }

    /** connId → link. */
    private val links = mutableMapOf<String, Link>()

    private var noticeJob: Job? = null
    private var clearJob: Job? = null

    init {
        // Inbound signalling arrives on the shared chat socket.
        this.scope.launch { socket.frames.collect { onFrame(it) } }
        this.scope.launch {
            socket.connected.collect { connected ->
                if (connected) return@collect
                // A call can't outlive the signalling line.
                val value = _state.value
                // An outgoing call with no callId was never acknowledged, so it goes straight back
                // to idle instead of showing an ended screen.
                if (value.phase == CallPhase.OUTGOING && value.callId == null) {
                    // Never connected, so there's no call to misreport. Just stop ringing.
                    release()
                    _state.value = CallState()
                } else if (value.busy) {
                    // Ringing or running, it ends. No hang-up frame is sent, since the socket is
                    // already down.
                    finish("OFFLINE")
                }
            }
        }
    }

    // MARK: - Outgoing

    /** Start a call to a person, a group room, dispatch, or a voice channel. */
    fun call(target: CallTarget) = scope.launch {
        val s = _state.value
        if (s.busy) return@launch
        clearJob?.cancel()

        // Joining a voice channel rings nobody; go straight to connecting.
        if (target is CallTarget.Voice) {
            _state.value = CallState(
                phase = CallPhase.CONNECTING,
                peerName = target.name,
                voice = VoiceChannel(target.roomId, target.name, target.serverName),
            )
            val frame = buildJsonObject {
                put("type", "CALL_START")
                put("to", targetJson(target))
            }
            // A voice join has no ringback. A failed send ends it as OFFLINE right away.
            if (!socket.send(frame)) finish("OFFLINE")
            return@launch
        }

        val courier = target as? CallTarget.Courier
        _state.value = CallState(
            phase = CallPhase.OUTGOING,
            peerName = when {
                courier != null -> courier.name
                target is CallTarget.Group -> target.name
                else -> ""
            },
            peerIsDispatch = target is CallTarget.Dispatch,
            peerVerified = courier?.verified ?: (target is CallTarget.Dispatch),
            peerSupport = courier?.support ?: (target is CallTarget.Dispatch),
            groupName = (target as? CallTarget.Group)?.name,
        )
        val frame = buildJsonObject {
            put("type", "CALL_START")
            put("to", targetJson(target))
        }
        if (!socket.send(frame)) {
            finish("OFFLINE")
            return@launch
        }
        // Ringback starts only once the start frame has actually gone out.
        ringer.ringback()
    }

    /**
     * Invite another party into the current call. Not for group rooms or voice
     * channels, and not while in a voice channel.
     */
    fun invite(target: CallTarget) = scope.launch {
        val s = _state.value
        val callId = s.callId ?: return@launch
        // Add-ons are allowed only in an established non-channel call, and never to a room or a
        // channel.
        if (!s.inCall || target is CallTarget.Group || target is CallTarget.Voice || s.voice != null) return@launch
        val frame = buildJsonObject {
            put("type", "CALL_INVITE")
            put("callId", callId)
            put("to", targetJson(target))
        }
        socket.send(frame)
    }

    // MARK: - Incoming

    fun accept() = scope.launch {
        val s = _state.value
        if (s.phase != CallPhase.INCOMING) return@launch
        val callId = s.callId ?: return@launch
        ringer.stop()
        // Set before prepare, which rechecks the state after its network fetch.
        _state.value = s.copy(phase = CallPhase.CONNECTING)
        // On failure, prepare has either ended the call or found it already gone, so no accept is
        // sent.
        if (!prepare(callId)) return@launch
        send("CALL_ACCEPT", callId)
    }

    fun decline() = scope.launch {
        val s = _state.value
        if (s.phase != CallPhase.INCOMING) return@launch
        // Without a callId there is nothing to decline server-side, so only local cleanup happens.
        s.callId?.let { send("CALL_DECLINE", it) }
        release()
        _state.value = CallState()
    }

    // MARK: - In-Call

    fun hangUp() = scope.launch {
        val s = _state.value
        if (!s.busy) return@launch
        // An outgoing call the server never acknowledged has no callId, so it only ends locally.
        s.callId?.let { send("CALL_HANGUP", it) }
        finish("HANGUP")
    }

    fun toggleMute() = scope.launch {
        val s = _state.value
        if (!s.inCall) return@launch
        val muted = !s.muted
        // With no track yet, the mute flag is still stored and applied when prepare creates the
        // track.
        track?.setEnabled(!muted)
        _state.value = s.copy(muted = muted)
    }

    /** Flip the in-call audio between the loudspeaker and the earpiece. */
    fun toggleSpeaker() = scope.launch {
        val s = _state.value
        if (!s.inCall) return@launch
        val speaker = !s.speaker
        audio.setSpeaker(speaker)
        _state.value = s.copy(speaker = speaker)
    }

    /** From a terminal state back to idle. */
    fun reset() = scope.launch {
        release()
        _state.value = CallState()
    }

    // MARK: - Inbound Handling

    private suspend fun onFrame(frame: JsonObject) {
        val type = frame["type"]?.jsonPrimitive?.content ?: return
        if (!type.startsWith("CALL_")) return
        val callId = frame["callId"]?.jsonPrimitive?.content ?: return
        val s = _state.value
        // A voice channel or an unanswered outgoing call may not know its callId yet;
        // an end frame is taken as ours then.
        val ours = s.callId?.let { it == callId }
            ?: (s.phase == CallPhase.OUTGOING || s.voice != null)
        if (type == "CALL_ENDED") {
            // An end frame with no reason reads as a normal hang-up.
            if (ours && s.busy) finish(frame["reason"]?.jsonPrimitive?.content ?: "HANGUP")
            return
        }
        when (type) {
            "CALL_INCOMING" -> onIncoming(frame, callId)
            "CALL_RINGING" -> {
                // Only the first CALL_RINGING of an unanswered outgoing call sets the callId.
                // Later ones are ignored.
                if (s.phase != CallPhase.OUTGOING || s.callId != null) return
                _state.value = s.copy(callId = callId)
            }
            "CALL_PEER_JOINED" -> {
                if (s.callId != callId) return
                val peer = frame.obj("peer")?.let { participantOf(it) } ?: return
                ringer.stop() // the far side answered — stop the ringback
                val phase = if (s.phase == CallPhase.OUTGOING) CallPhase.CONNECTING else s.phase
                // Replace any entry with the same connId before appending, so a repeated join
                // never duplicates a participant.
                val others = s.participants.filterNot { it.connId == peer.connId } + peer
                _state.value = s.copy(
                    phase = phase, participants = others,
                    peerName = if (s.participants.isEmpty() && s.peerIsDispatch) peer.name else s.peerName,
                )
                // Only the newcomer makes offers (see CALL_JOINED). This side just readies the mic
                // so the link can open when that offer arrives, which keeps both ends from
                // offering at once.
                prepare(callId)
            }
            "CALL_JOINED" -> {
                // Joined a call; the server lists the parties already in.
                if (s.voice != null && s.callId == null) {
                    val roomId = frame.obj("voice")?.get("roomId")?.jsonPrimitive?.content
                    // A join for a different channel than the one requested is ignored.
                    if (roomId != s.voice.roomId) return
                    val peers = frame.list("peers").mapNotNull { participantOf(it) }
                    _state.value = s.copy(
                        phase = CallPhase.ACTIVE, callId = callId,
                        participants = peers, startedAt = System.currentTimeMillis(),
                    )
                    // The state set just above makes prepare's callId check pass. Offers go out
                    // only once the mic exists.
                    if (!prepare(callId)) return
                    // We offer to every party already in the channel.
                    peers.forEach { makeOffer(callId, it.connId) }
                    return
                }
                if (s.callId != callId || !s.inCall) return
                val peers = frame.list("peers").mapNotNull { participantOf(it) }
                _state.value = s.copy(participants = peers)
                // Offer to each party already in the call.
                peers.forEach { makeOffer(callId, it.connId) }
            }
            "CALL_PEER_LEFT" -> {
                if (s.callId != callId) return
                val connId = frame["connId"]?.jsonPrimitive?.content ?: return
                links.remove(connId)?.pc?.dispose()
                val peers = s.participants.filterNot { it.connId == connId }
                _state.value = s.copy(participants = peers)
            }
            "CALL_SIGNAL" -> {
                if (s.callId != callId || !s.inCall) return
                val from = frame["from"]?.jsonPrimitive?.content ?: return
                val data = frame.obj("data") ?: return
                onSignal(callId, from, data)
            }
            "CALL_INVITE_FAILED" -> {
                if (s.callId != callId) return
                showInviteRefused(frame["reason"]?.jsonPrimitive?.content ?: "UNAVAILABLE")
            }
        }
    }

    /** Briefly surface a refused add-on invite on the in-call screen. */
    private fun showInviteRefused(reason: String) {
        _state.value = _state.value.copy(inviteRefused = reason)
        // A newer notice restarts the timer, so it gets the full NOTICE_SHOWN_MS.
        noticeJob?.cancel()
        noticeJob = scope.launch {
            delay(NOTICE_SHOWN_MS)
            // Clears against the latest state, not the one captured when the notice was shown.
            _state.value = _state.value.copy(inviteRefused = null)
        }
    }

    private fun onIncoming(frame: JsonObject, callId: String) {
        // An incoming call while busy is declined at once, and the current call is left untouched.
        if (_state.value.busy) {
            send("CALL_DECLINE", callId)
            return
        }
        // Drop any pending return-to-idle from the previous call.
        clearJob?.cancel()
        val from = frame.obj("from")
        val group = frame.obj("group")
        val participants = frame.list("participants").mapNotNull { participantOf(it) }
        _state.value = CallState(
            phase = CallPhase.INCOMING,
            callId = callId,
            peerName = from?.get("name")?.jsonPrimitive?.content ?: "",
            peerIsDispatch = from?.get("type")?.jsonPrimitive?.content == "ADMIN",
            peerVerified = from?.get("verified")?.jsonPrimitive?.booleanOrNull == true,
            peerSupport = from?.get("support")?.jsonPrimitive?.booleanOrNull == true,
            groupName = group?.get("name")?.jsonPrimitive?.content,
            participants = participants,
        )
        ringer.ring()
    }

    /**
     * A remote SDP or ICE candidate from [from], opening its link if needed. An
     * offer is answered.
     */
    private suspend fun onSignal(callId: String, from: String, data: JsonObject) {
        // A party's link is opened lazily by its first signal, whether an offer or an early
        // candidate.
        val link = links[from] ?: openLink(callId, from) ?: return
        val pc = link.pc
        when (data["kind"]?.jsonPrimitive?.content) {
            "sdp" -> {
                val sdp = data["sdp"]?.jsonPrimitive?.content ?: return
                val wasOffer = data["type"]?.jsonPrimitive?.content == "offer"
                val type = if (wasOffer) SessionDescription.Type.OFFER else SessionDescription.Type.ANSWER
                try {
                    pc.awaitSetRemote(SessionDescription(type, sdp))
                    link.remoteSet = true
                    // Candidates that arrived before the remote description are applied now.
                    link.pendingIce.forEach { pc.addIceCandidate(it) }
                    link.pendingIce.clear()
                    if (wasOffer) {
                        val answer = pc.awaitCreate(false, MediaConstraints())
                        pc.awaitSetLocal(answer)
                        sendSdp(callId, from, "answer", answer.description)
                    }
                } catch (e: Throwable) {
                    // Any failure setting or answering the description drops this link, which may
                    // end a 1:1 call.
                    dropLink(callId, from)
                }
            }
            "ice" -> {
                val candidate = IceCandidate(
                    data["sdpMid"]?.jsonPrimitive?.content ?: "",
                    data["sdpMLineIndex"]?.jsonPrimitive?.intOrNull ?: 0,
                    data["candidate"]?.jsonPrimitive?.content ?: return,
                )
                // Candidates that arrive before the remote description are held here and applied
                // once it is set.
                if (link.remoteSet) pc.addIceCandidate(candidate) else link.pendingIce.add(candidate)
            }
        }
    }

    // MARK: - Rtc

    /** Acquire the microphone + TURN credentials once per call; every link reuses them. */
    private suspend fun prepare(callId: String): Boolean {
        // A non-null track means this call is already prepared. release() clears it for the next
        // call.
        if (track != null) return true
        val servers = ice ?: try {
            // A failed fetch yields an empty list, so the call goes ahead with no configured ICE
            // servers.
            api.iceServers().iceServers
        } catch (e: Throwable) {
            emptyList()
        }
        // The ICE fetch suspends, so the call may have been declined, ended or replaced meanwhile.
        // Stop here rather than open the microphone for a call that is gone.
        if (_state.value.callId != callId || !_state.value.inCall) return false
        ice = servers

        val pair = runCatching { engine.newMicrophone() }.getOrNull()
        if (pair == null) {
            // Failing to open the microphone ends the call for everyone with FAILED.
            failCall(callId)
            return false
        }
        source = pair.first
        val micTrack = pair.second
        // Apply a mute chosen before the microphone existed.
        micTrack.setEnabled(!_state.value.muted)
        track = micTrack
        audio.start()
        return true
    }

    /** Open a link to [connId], attaching the mic track and cached ICE servers. */
    private suspend fun openLink(callId: String, connId: String): Link? {
        if (!prepare(callId)) return null
        val micTrack = track ?: return null
        val pc = runCatching {
            engine.newPeer(ice ?: emptyList(), LinkEvents(callId, connId), micTrack)
        }.getOrNull()
        if (pc == null) {
            dropLink(callId, connId)
            return null
        }
        return Link(pc).also { links[connId] = it }
    }

    /** Offer to one party, opening its link first if needed. */
    private suspend fun makeOffer(callId: String, connId: String) {
        val link = links[connId] ?: openLink(callId, connId) ?: return
        try {
            val pc = link.pc
            val constraints = MediaConstraints().apply {
                // Ask to receive audio even though this side also sends.
                mandatory += MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true")
            }
            val offer = pc.awaitCreate(true, constraints)
            link.pc.awaitSetLocal(offer)
            sendSdp(callId, connId, "offer", offer.description)
        } catch (e: Throwable) {
            dropLink(callId, connId)
        }
    }

    private fun dropLink(callId: String, connId: String) {
        links.remove(connId)?.pc?.dispose()
        // A 1:1 whose only link died is over. A group keeps any surviving peers.
        if (_state.value.voice == null && links.isEmpty() && _state.value.participants.size <= 1) {
            failCall(callId)
        }
    }

    private fun failCall(callId: String) {
        send("CALL_HANGUP", callId)
        finish("FAILED")
    }

    /** Tear down, flash the outcome, then back to idle. */
    private fun finish(reason: String) {
        val s = _state.value
        release()
        // The copy keeps callId, names and participants for the ended screen. Only mute and
        // speaker are reset.
        _state.value = s.copy(phase = CallPhase.ENDED, muted = false, speaker = false, endReason = reason)
        clearJob?.cancel()
        clearJob = scope.launch {
            delay(ENDED_SHOWN_MS)
            // Only reset if nothing replaced the ended state during the delay. call() and
            // onIncoming also cancel this job.
            if (_state.value.phase == CallPhase.ENDED) _state.value = CallState()
        }
    }

    /** Release transport + mic (call end). */
    private fun release() {
        ringer.stop()
        // Links are disposed before the audio source they carry is released.
        links.values.forEach { it.pc.dispose() }
        links.clear()
        track = null
        source?.dispose()
        source = null
        // Clearing ice makes the next call fetch fresh credentials.
        ice = null
        audio.stop()
    }

    private fun send(type: String, callId: String) {
        socket.send(
            buildJsonObject { put("type", type); put("callId", callId) },
        )
    }

    private fun sendSdp(callId: String, to: String, type: String, sdp: String) {
        socket.send(
            buildJsonObject {
                put("type", "CALL_SIGNAL")
                put("callId", callId)
                put("to", to)
                put("data", buildJsonObject {
                    put("kind", "sdp")
                    put("type", type)
                    put("sdp", sdp)
                })
            },
        )
    }

    /** Per-link event handler — trickled ICE out, connection state in. */
    private inner class LinkEvents(private val callId: String, private val connId: String) : PeerObserver() {
        override fun onIceCandidate(candidate: IceCandidate) {
            // Candidates are trickled out as found, each as its own CALL_SIGNAL to this party.
            scope.launch {
                // A candidate gathered for another or an ended call has nowhere to go.
                if (_state.value.callId != callId) return@launch
                socket.send(buildJsonObject {
                    put("type", "CALL_SIGNAL")
                    put("callId", callId)
                    put("to", connId)
                    put("data", buildJsonObject {
                        put("kind", "ice")
                        put("sdpMid", candidate.sdpMid)
                        put("sdpMLineIndex", candidate.sdpMLineIndex)
                        put("candidate", candidate.sdp)
                    })
                })
            }
        }

        override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) {
            // WebRTC reports state on its own thread. Hop onto the serial scope before touching
            // links.
            scope.launch {
                // The link may already have been dropped or released by the time this runs.
                val link = links[connId] ?: return@launch
                val s = _state.value
                // Drops events from a link that belongs to another or earlier call.
                if (s.callId != callId) return@launch
                when (newState) {
                    PeerConnection.PeerConnectionState.CONNECTED -> {
                        link.connected = true
                        // Only the first link to connect sets startedAt; later links leave the clock alone.
                        if (s.phase == CallPhase.CONNECTING) {
                            _state.value = s.copy(phase = CallPhase.ACTIVE, startedAt = System.currentTimeMillis())
                        }
                    }
                    PeerConnection.PeerConnectionState.FAILED -> {
                        link.connected = false
                        // Only FAILED drops the link. DISCONNECTED may recover, so it just clears
                        // the flag.
                        dropLink(callId, connId)
                    }
                    PeerConnection.PeerConnectionState.DISCONNECTED,
                    PeerConnection.PeerConnectionState.CLOSED,
                    -> link.connected = false
                    else -> {}
                }
            }
        }
    }

    // MARK: - Parsing

    private companion object {
        /** How long a terminal call state lingers before the UI returns to idle. */
        const val ENDED_SHOWN_MS = 2500L

        /** How long a refused add-on invite shows on the in-call screen. */
        const val NOTICE_SHOWN_MS = 3000L

        /** The `to` target as the signalling protocol expects it. */
        fun targetJson(target: CallTarget): JsonObject = when (target) {
            is CallTarget.Courier -> buildJsonObject {
                put("type", "COURIER")
                put("id", target.id)
            }
            CallTarget.Dispatch -> buildJsonObject { put("type", "DISPATCH") }
            is CallTarget.Group -> buildJsonObject {
                put("type", "ROOM")
                put("roomId", target.roomId)
            }
            is CallTarget.Voice -> buildJsonObject {
                put("type", "VOICE")
                put("roomId", target.roomId)
            }
        }

        /** The object at [key]; an explicit null or a non-object reads as absent. */
        fun JsonObject.obj(key: String): JsonObject? =
            this[key]?.takeUnless { it is JsonNull }?.let { runCatching { it.jsonObject }.getOrNull() }

        /** The array at [key]; missing or not an array reads as empty. */
        fun JsonObject.list(key: String): List<JsonElement> =
            this[key]?.let { runCatching { it.jsonArray.toList() }.getOrNull() } ?: emptyList()

        fun participantOf(element: JsonElement): Participant? {
            val o = runCatching { element.jsonObject }.getOrNull() ?: return null
            // A party without a connId can't be linked, so it is skipped.
            val connId = o["connId"]?.jsonPrimitive?.content ?: return null
            return Participant(
                connId = connId,
                id = o["id"]?.jsonPrimitive?.content ?: "",
                name = o["name"]?.jsonPrimitive?.content ?: "",
                isAdmin = o["type"]?.jsonPrimitive?.content == "ADMIN",
                verified = o["verified"]?.jsonPrimitive?.booleanOrNull == true,
                support = o["support"]?.jsonPrimitive?.booleanOrNull == true,
            )
        }
    }
}

// Stand-in for org.webrtc (Google's WebRTC Android library, native code that can't load here):
// a peer connection with only the members Courier calls. It writes and reads real SDP text
// (an audio section with its own ICE credentials), keeps the offer/answer order, hands out one
// host candidate once its local description is set, and reports CONNECTING then CONNECTED once
// both descriptions are set and a candidate of the remote side (matched by ICE ufrag) arrived.
// No media flows. Callbacks come on one signalling thread, as in the real library.
package org.webrtc

import java.util.UUID
import java.util.concurrent.Executors

class PeerConnection internal constructor(private val observer: Observer) {

    enum class PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    interface Observer {
        fun onIceCandidate(candidate: IceCandidate)
        fun onConnectionChange(newState: PeerConnectionState)
    }

    class IceServer private constructor(val urls: List<String>, val username: String, val password: String) {
        class Builder internal constructor(private val urls: List<String>) {
            private var username = ""
            private var password = ""
            fun setUsername(value: String) = apply { username = value }
            fun setPassword(value: String) = apply { password = value }
            fun createIceServer() = IceServer(urls, username, password)
        }

        companion object {
            fun builder(urls: List<String>) = Builder(urls)
        }
    }

    class RTCConfiguration(val iceServers: List<IceServer>)

    private val ufrag = UUID.randomUUID().toString().take(8)
    private var local: SessionDescription? = null
    private var remote: SessionDescription? = null
    private var remoteUfrag: String? = null
    private var remoteCandidate = false
    private var sending = false
    private var state = PeerConnectionState.NEW

    fun addTrack(track: AudioTrack, streamIds: List<String>) = synchronized(this) { sending = true }

    /**
     * Refuses once any remote description is set, so it never makes a renegotiation offer, which
     * the library allows again in a stable state; the constraints are ignored here.
     */
    fun createOffer(sdp: SdpObserver, constraints: MediaConstraints) = post {
        if (state == PeerConnectionState.CLOSED || remote != null) sdp.onCreateFailure("can't offer now")
        else sdp.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, write("actpass")))
    }

    fun createAnswer(sdp: SdpObserver, constraints: MediaConstraints) = post {
        if (state == PeerConnectionState.CLOSED || remote?.type != SessionDescription.Type.OFFER || local != null) {
            sdp.onCreateFailure("no remote offer to answer")
        } else sdp.onCreateSuccess(SessionDescription(SessionDescription.Type.ANSWER, write("active")))
    }

    fun setLocalDescription(sdp: SdpObserver, description: SessionDescription) = post {
        val inOrder = if (description.type == SessionDescription.Type.OFFER) remote == null
        else remote?.type == SessionDescription.Type.OFFER
        if (state == PeerConnectionState.CLOSED || !inOrder || ufragOf(description.description) != ufrag) {
            sdp.onSetFailure("local ${description.type} out of order or not ours")
            return@post
        }
        local = description
        sdp.onSetSuccess()
        // One fixed loopback host candidate, sent at once after every successful set; the library
        // gathers candidates asynchronously, using the configured ICE servers.
        observer.onIceCandidate(IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host ufrag $ufrag"))
        advance()
    }

    fun setRemoteDescription(sdp: SdpObserver, description: SessionDescription) = post {
        val text = description.description
        val inOrder = if (description.type == SessionDescription.Type.OFFER) local == null
        else local?.type == SessionDescription.Type.OFFER
        val theirs = ufragOf(text)
        if (state == PeerConnectionState.CLOSED || !inOrder || !text.startsWith("v=0") || "m=audio" !in text || theirs == null) {
            sdp.onSetFailure("remote ${description.type} out of order or malformed")
            return@post
        }
        remote = description
        remoteUfrag = theirs
        sdp.onSetSuccess()
        advance()
    }

    /** Accepts a candidate of the remote side's ICE session; false without a remote description. */
    fun addIceCandidate(candidate: IceCandidate): Boolean = synchronized(this) {
        val theirs = remoteUfrag ?: return false
        if (state == PeerConnectionState.CLOSED || !candidate.sdp.endsWith(" ufrag $theirs")) return false
        remoteCandidate = true
        post { advance() }
        true
    }

    /**
     * Only marks the connection closed; the library's dispose also frees the native connection.
     */
    fun dispose() = synchronized(this) { state = PeerConnectionState.CLOSED }

    /**
     * Goes straight to CONNECTED with no network check and never to DISCONNECTED or FAILED, unlike
     * the library, where ICE and DTLS must succeed first.
     */
    private fun advance() {
        if (state != PeerConnectionState.NEW || local == null || remote == null || !remoteCandidate) return
        state = PeerConnectionState.CONNECTING
        observer.onConnectionChange(PeerConnectionState.CONNECTING)
        state = PeerConnectionState.CONNECTED
        observer.onConnectionChange(PeerConnectionState.CONNECTED)
    }

    private fun write(setup: String): String = listOf(
        "v=0",
        "o=- ${System.nanoTime()} 2 IN IP4 127.0.0.1",
        "s=-",
        "t=0 0",
        "a=group:BUNDLE 0",
        "m=audio 9 UDP/TLS/RTP/SAVPF 111",
        "c=IN IP4 0.0.0.0",
        "a=mid:0",
        "a=ice-ufrag:$ufrag",
        "a=ice-pwd:${UUID.randomUUID().toString().replace("-", "")}",
        "a=setup:$setup",
        if (sending) "a=sendrecv" else "a=recvonly",
        "a=rtpmap:111 opus/48000/2",
    ).joinToString("\r\n", postfix = "\r\n")

    private fun ufragOf(sdp: String): String? =
        sdp.lineSequence().firstOrNull { it.startsWith("a=ice-ufrag:") }?.removePrefix("a=ice-ufrag:")?.trim()

    private fun post(block: () -> Unit) {
        signalling.execute { synchronized(this) { block() } }
    }

    private companion object {
        val signalling = Executors.newSingleThreadExecutor { Thread(it, "webrtc-signalling").apply { isDaemon = true } }
    }
}

/*
 * Wraps the WebRTC peer connection factory and turns its callback-style SDP steps into suspend
 * functions. newMicrophone builds one audio track, and every connection newPeer makes sends that
 * given track, with the caller's observer receiving the connection's events. The await functions
 * suspend until WebRTC reports success, returning the description or Unit. On failure they resume
 * with an IllegalStateException that carries WebRTC's error text.
 */
package com.telnelix.courier.call

import android.content.Context
import com.telnelix.courier.data.IceServer
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/** The WebRTC factory: the microphone track and one peer connection per party. */
class RtcEngine(context: Context) {
    private val factory: PeerConnectionFactory

    /**
     * PeerConnectionFactory.initialize has to run before the factory is built, so the order of
     * these two steps matters.
     */
    init {
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(context).createInitializationOptions(),
        )
        factory = PeerConnectionFactory.builder().createPeerConnectionFactory()
    }

    fun newMicrophone(): Pair<AudioSource, AudioTrack> {
        val source = factory.createAudioSource(MediaConstraints())
        // Both the source and the track are returned, so the caller holds each and can dispose of
        // them.
        return source to factory.createAudioTrack("mic", source)
    }

    fun newPeer(ice: List<IceServer>, observer: PeerObserver, track: AudioTrack): PeerConnection? {
        // Each IceServer keeps all of its urls, and missing credentials become empty strings,
        // since STUN entries carry none.
        val servers = ice.map { server ->
            PeerConnection.IceServer.builder(server.urls)
                .setUsername(server.username.orEmpty())
                .setPassword(server.credential.orEmpty())
                .createIceServer()
        }
        // Gives null when the factory refuses the configuration; the observer receives this
        // connection's ICE candidates and state changes.
        val pc = factory.createPeerConnection(PeerConnection.RTCConfiguration(servers), observer) ?: return null
        // The track is added under the stream id "courier", which the remote side sees.
        pc.addTrack(track, listOf("courier"))
        return pc
    }
}

/** A [PeerConnection.Observer] whose events default to doing nothing. */
open class PeerObserver : PeerConnection.Observer {
    override fun onIceCandidate(candidate: IceCandidate) {}
    override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) {}
}

/** Create an offer ([offer]) or an answer; throws on failure. */
suspend fun PeerConnection.awaitCreate(offer: Boolean, c: MediaConstraints): SessionDescription =
    suspendCancellableCoroutine { cont ->
        val observer = object : SdpResult() {
            override fun onCreateSuccess(description: SessionDescription) = cont.resume(description)
            override fun onCreateFailure(error: String) = cont.resumeWithException(IllegalStateException(error))
        }
        // A callback that arrives after the coroutine is cancelled is ignored by the cancelled
        // continuation.
        if (offer) createOffer(observer, c) else createAnswer(observer, c)
    }

suspend fun PeerConnection.awaitSetLocal(d: SessionDescription) = suspendCancellableCoroutine { cont ->
    setLocalDescription(object : SdpResult() {
        override fun onSetSuccess() = cont.resume(Unit)
        override fun onSetFailure(error: String) = cont.resumeWithException(IllegalStateException(error))
    }, d)
}

suspend fun PeerConnection.awaitSetRemote(d: SessionDescription) = suspendCancellableCoroutine { cont ->
    setRemoteDescription(object : SdpResult() {
        override fun onSetSuccess() = cont.resume(Unit)
        override fun onSetFailure(error: String) = cont.resumeWithException(IllegalStateException(error))
    }, d)
}

/**
 * Every callback is a no-op, so each await function overrides only the success and failure pair it
 * waits for.
 */
private open class SdpResult : SdpObserver {
    override fun onCreateSuccess(description: SessionDescription) {}
    override fun onSetSuccess() {}
    override fun onCreateFailure(error: String) {}
    override fun onSetFailure(error: String) {}
}

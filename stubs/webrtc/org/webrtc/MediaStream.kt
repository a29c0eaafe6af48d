// Stand-in for org.webrtc (Google's WebRTC Android library, native code that can't load here):
// only the members Courier calls. No audio flows; microphone objects are plain handles.
package org.webrtc

class AudioSource internal constructor() {
    /**
     * Empty here; the library's dispose frees the native audio source.
     */
    fun dispose() {}
}

class AudioTrack internal constructor(val id: String, val source: AudioSource) {
    private var enabled = true

    fun setEnabled(enable: Boolean): Boolean {
        enabled = enable
        return true
    }
}

class MediaConstraints {
    val mandatory: MutableList<KeyValuePair> = mutableListOf()

    class KeyValuePair(val key: String, val value: String)
}

class IceCandidate(val sdpMid: String, val sdpMLineIndex: Int, val sdp: String)

class SessionDescription(val type: Type, val description: String) {
    enum class Type { OFFER, ANSWER }
}

interface SdpObserver {
    fun onCreateSuccess(description: SessionDescription)
    fun onSetSuccess()
    fun onCreateFailure(error: String)
    fun onSetFailure(error: String)
}

// Stand-in for org.webrtc (Google's WebRTC Android library, native code that can't load here):
// the factory, with only the members Courier calls.
package org.webrtc

import android.content.Context

class PeerConnectionFactory private constructor() {

    fun createAudioSource(constraints: MediaConstraints): AudioSource = AudioSource()

    fun createAudioTrack(id: String, source: AudioSource): AudioTrack = AudioTrack(id, source)

    /**
     * Ignores the configuration, so ICE servers go unused, and never returns null, as the library
     * can.
     */
    fun createPeerConnection(config: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? =
        PeerConnection(observer)

    class InitializationOptions private constructor() {
        class Builder internal constructor() {
            fun createInitializationOptions() = InitializationOptions()
        }

        companion object {
            fun builder(context: Context) = Builder()
        }
    }

    class Builder internal constructor() {
        fun createPeerConnectionFactory() = PeerConnectionFactory()
    }

    companion object {
        fun initialize(options: InitializationOptions) {}

        fun builder() = Builder()
    }
}

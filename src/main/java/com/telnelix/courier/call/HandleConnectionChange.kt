package com.telnelix.courier.call

import org.webrtc.PeerConnection

private fun handleConnectionChange(
    manager: CallManager,
    events: CallManager.LinkEvents,
    newState: PeerConnection.PeerConnectionState,
) {
    val s = manager.current.value
    // Drops events from a link that belongs to another or earlier call.
    if (s.callId != events.callId) return
    when (newState) {
        PeerConnection.PeerConnectionState.CONNECTED -> {
            manager.links[events.connId]?.setConnected(true)
            // Only the first link to connect sets startedAt; later links leave the clock alone.
            if (s.phase == CallPhase.CONNECTING) {
                manager.current.value =
                    s.copy(phase = CallPhase.ACTIVE, startedAt = System.currentTimeMillis())
            }
        }

        PeerConnection.PeerConnectionState.FAILED -> manager.dropLink(events.callId, events.connId)
        else -> Unit
    }
}

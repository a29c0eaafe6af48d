package com.telnelix.courier.call

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.webrtc.IceCandidate

private fun sendIceCandidate(manager: CallManager, events: CallManager.LinkEvents, candidate: IceCandidate) {
    // Not ours, or over — a candidate gathered for a call that already ended has nowhere to go.
    if (manager.current.value.callId != events.callId) return
    manager.socket.send(
        buildJsonObject {
            put("type", "CALL_SIGNAL")
            put("callId", events.callId)
            // Addressed to this link's single peer connection, not to the whole call.
            put("to", events.connId)
            put(
                "data",
                buildJsonObject {
                    put("kind", "ice")
                    put("candidate", candidate.sdp)
                    put("sdpMid", candidate.sdpMid)
                    // sdpMid and sdpMLineIndex let the receiver match the candidate to its media
                    // section.
                    put("sdpMLineIndex", candidate.sdpMLineIndex)
                },
            )
        },
    )
}

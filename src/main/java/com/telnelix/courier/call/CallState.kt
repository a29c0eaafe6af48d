package com.telnelix.courier.call

data class CallState(
    val phase: CallPhase = CallPhase.IDLE,
    val callId: String? = null,
    /** Display name of the other end. */
    val peerName: String = "",
    val peerIsDispatch: Boolean = false,
    /** Whether the peer's identity is verified. */
    val peerVerified: Boolean = false,
    /** Whether the peer is the support line. */
    val peerSupport: Boolean = false,
    /** Name of a group call, if any. */
    val groupName: String? = null,
    val participants: List<Participant> = emptyList(),
    val startedAt: Long = 0,
    val muted: Boolean = false,
    val speaker: Boolean = false,
    val endReason: String? = null,
    /** Reason an invite was refused, if any. */
    val inviteRefused: String? = null,
    /** Voice channel carrying the call, if any. */
    val voice: VoiceChannel? = null,
) {
    /**
     * True while media is being set up or flowing; ringing phases don't count.
     */
    val inCall get() = phase == CallPhase.CONNECTING || phase == CallPhase.ACTIVE
    /**
     * ENDED counts as not busy, the same as IDLE.
     */
    val busy get() = phase != CallPhase.IDLE && phase != CallPhase.ENDED
    /**
     * A named group, or two or more participants even without a name.
     */
    val isGroup get() = groupName != null || participants.size > 1
}

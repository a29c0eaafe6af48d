package com.telnelix.courier.call

/** The server voice channel a call runs in. */
data class VoiceChannel(val roomId: String, val name: String, val serverName: String)

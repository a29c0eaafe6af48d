package com.telnelix.courier.data

import kotlinx.serialization.Serializable

@Serializable
data class IceConfig(
    val iceServers: List<IceServer> = emptyList(),
)

package com.telnelix.courier.data

import kotlinx.serialization.Serializable

/** A web app opened in-app: its URL, initData and bot. */
@Serializable
data class OpenedWebApp(
    val url: String,
    val initData: String,
    val bot: WebAppBot,
    /** Defaults to false when absent from the serialized form. */
    val canSendData: Boolean = false,
)

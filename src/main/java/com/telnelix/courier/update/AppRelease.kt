package com.telnelix.courier.update

import kotlinx.serialization.Serializable

/**
 * Update release manifest. [downloadPath] is a path relative to the
 * server's origin.
 */
@Serializable
data class AppRelease(
    val available: Boolean = false,
    val versionCode: Int = 0,
    val versionName: String = "",
    val size: Long = 0,
    val sha256: String = "",        // hex SHA-256 of the download
    val notes: String = "",
    val downloadPath: String = "",
)

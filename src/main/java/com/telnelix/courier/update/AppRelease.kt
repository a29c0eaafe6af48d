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

/** Lowercase-hex encoding, for checksum comparison against the manifest. */
fun hex(bytes: ByteArray): String =
    bytes.joinToString("") { b -> "%02x".format(b) }

/**
 * Whether an update prompt should be offered.
 *
 * Requires the release to be marked available, its path to start with a
 * single "/" (a leading "//" is rejected), its SHA-256 to be 64 characters
 * long, and its versionCode to be newer than the installed one.
 *
 * [dismissedVersionCode] implements "Later": the version the user dismissed
 * is not offered again, while a different version still is.
 */
fun shouldOffer(
    release: AppRelease,
    installedVersionCode: Int,
    dismissedVersionCode: Int?,
): Boolean = release.available &&
    release.downloadPath.startsWith("/") &&
    !release.downloadPath.startsWith("//") &&
    release.sha256.length == 64 &&
    release.versionCode > installedVersionCode &&
    release.versionCode != dismissedVersionCode

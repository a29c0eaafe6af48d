/*
 * Serializable record pairing a key identifier with its public key string.
 */
package com.telnelix.courier.data

import kotlinx.serialization.Serializable

@Serializable
data class PublicKeyInfo(
    val keyId: String,
    val publicKey: String,
)

/*
 * Stores each key pair under its key id in per-account SharedPreferences. The public key goes as
 * Base64 X.509 under "public.<id>", the private key as Base64 PKCS#8 under "private.<id>", and the
 * current id under "current". create writes all three in one commit. current and publicKeyB64 read
 * back the stored entries, and privateKey rebuilds the key for any stored id.
 */
package com.telnelix.courier.e2e

import android.content.Context
import android.util.Base64
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec

/**
 * This account's e2e key pairs (P-256), kept in the account's own preferences; the newest is
 * [current], older ones stay so earlier messages still open.
 *
 * Public keys travel as standard Base64 (with padding, no line breaks) of their X.509 encoding.
 * A key's id is the lowercase hex of the first 16 bytes of SHA-256 over those decoded X.509
 * bytes; the server derives the same id from a published key (PUT /courier/keys).
 */
class E2eKeys(context: Context, accountId: String) {
    private val prefs = context.getSharedPreferences("courier.e2e.$accountId", Context.MODE_PRIVATE)

    /** (keyId, public key) of the current pair, or null before [create]. */
    fun current(): Pair<String, String>? {
        val keyId = prefs.getString(CURRENT, null) ?: return null
        // When the current id's public entry is missing, the result is null as well.
        return publicKeyB64(keyId)?.let { keyId to it }
    }

    /** Make a new pair, store it and make it current. */
    fun create(): Pair<String, String> {
        // secp256r1 is the P-256 curve that the ECDH in the crypto code works on.
        val pair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        val publicKey = Base64.encodeToString(pair.public.encoded, Base64.NO_WRAP)
        // The id is computed from the same encoded bytes that are Base64-encoded, so keyIdOf over
        // the decoded public key reproduces it.
        val keyId = keyIdOf(pair.public.encoded)
        prefs.edit()
            .putString(PUBLIC + keyId, publicKey)
            .putString(PRIVATE + keyId, Base64.encodeToString(pair.private.encoded, Base64.NO_WRAP))
            .putString(CURRENT, keyId)
            .commit()
        return keyId to publicKey
    }

    /** The public key of one of this account's own pairs; null for anyone else's id. */
    fun publicKeyB64(keyId: String): String? = prefs.getString(PUBLIC + keyId, null)

    fun privateKey(keyId: String): PrivateKey? {
        // Unknown ids give null; a malformed stored value would throw from generatePrivate.
        val encoded = prefs.getString(PRIVATE + keyId, null) ?: return null
        return KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(Base64.decode(encoded, Base64.NO_WRAP)))
    }

    companion object {
        private const val CURRENT = "current"
        private const val PUBLIC = "public."
        private const val PRIVATE = "private."

        /** Lowercase hex of the first 16 bytes of SHA-256 over the X.509-encoded public key. */
        fun keyIdOf(x509: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(x509).copyOf(16).joinToString("") { "%02x".format(it) }
    }
}

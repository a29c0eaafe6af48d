/*
 * Holds the sealed-room primitives. roomKey gives the 32-byte key both sides share, and seal/open
 * (text as Base64) or sealBytes/openBytes (raw bytes) encrypt with it. A sealed value is the nonce
 * followed by the ciphertext with its 16-byte tag, so it is always 28 bytes longer than its
 * plaintext, and openBytes splits it back at byte 12.
 */
package com.telnelix.courier.e2e

import android.util.Base64
import java.security.KeyFactory
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * The cryptography of sealed rooms: P-256 ECDH between the two sides' keys, HKDF-SHA256 of the
 * shared secret into a 256-bit room key (its info holds both key ids, sorted, so sender and
 * receiver derive the same key), and AES-256-GCM with a random 12-byte nonce put before the
 * ciphertext. Opening throws when the key is wrong or the data was altered.
 */
object E2eCrypto {
    private const val NONCE_BYTES = 12
    private const val TAG_BITS = 128
    private val random = SecureRandom()

    fun publicKeyOf(b64: String): PublicKey =
        KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.decode(b64, Base64.NO_WRAP)))

    fun roomKey(priv: PrivateKey, pub: PublicKey, senderKeyId: String, peerKeyId: String): ByteArray {
        val agreement = KeyAgreement.getInstance("ECDH").apply {
            init(priv)
            doPhase(pub, true)
        }
        // Sorting makes the info independent of order: ids "b1" and "a2" give "courier-room|a2|b1"
        // on both sides.
        val info = "courier-room|" + listOf(senderKeyId, peerKeyId).sorted().joinToString("|")
        return hkdf(agreement.generateSecret(), info.toByteArray(Charsets.UTF_8), 32)
    }

    fun seal(key: ByteArray, text: String): String =
        Base64.encodeToString(sealBytes(key, text.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)

    fun open(key: ByteArray, sealed: String): String =
        String(openBytes(key, Base64.decode(sealed, Base64.NO_WRAP)), Charsets.UTF_8)

    fun sealBytes(key: ByteArray, bytes: ByteArray): ByteArray {
        // A fresh nonce is drawn for each call, so sealing the same text twice gives different
        // output.
        val nonce = ByteArray(NONCE_BYTES).also { random.nextBytes(it) }
        return nonce + cipher(Cipher.ENCRYPT_MODE, key, nonce).doFinal(bytes)
    }

    fun openBytes(key: ByteArray, bytes: ByteArray): ByteArray {
        // Input of 12 bytes or fewer holds no ciphertext and fails here with
        // IllegalArgumentException before any decryption is tried.
        require(bytes.size > NONCE_BYTES) { "sealed data too short" }
        return cipher(Cipher.DECRYPT_MODE, key, bytes.copyOf(NONCE_BYTES))
            .doFinal(bytes, NONCE_BYTES, bytes.size - NONCE_BYTES)
    }

    private fun cipher(mode: Int, key: ByteArray, nonce: ByteArray): Cipher =
        Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, nonce))
        }

    /** HKDF-SHA256 (RFC 5869) with an all-zero salt. */
    private fun hkdf(secret: ByteArray, info: ByteArray, length: Int): ByteArray {
        val extract = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(ByteArray(32), "HmacSHA256")) }
        // Extract step: the shared secret is MACed into the pseudorandom key prk that keys the
        // expand step.
        val prk = extract.doFinal(secret)
        val expand = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(prk, "HmacSHA256")) }
        var block = ByteArray(0)
        var out = ByteArray(0)
        var counter = 1
        // Expand step: each block is HMAC over the previous block, the info and a one-byte
        // counter. For 32 bytes a single 32-byte block is enough, so the loop runs once.
        while (out.size < length) {
            expand.update(block)
            expand.update(info)
            expand.update(counter++.toByte())
            block = expand.doFinal()
            out += block
        }
        // copyOf trims the last block when length is not a multiple of 32.
        return out.copyOf(length)
    }
}

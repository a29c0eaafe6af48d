/*
 * Builds a room key from each side of a two-account exchange. It checks that text sealed with one
 * side's key opens with the other's, and that bytes altered after sealing fail to open.
 */
package com.telnelix.courier.e2e

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class E2eCryptoTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test fun sealedForOneAccountOpensForTheOtherAndTamperingThrows() {
        val ann = E2eKeys(context, "ann").create()
        val bob = E2eKeys(context, "bob").create()
        // Fresh instances read back the keys that create stored, rather than reusing the objects
        // that made them.
        val annKeys = E2eKeys(context, "ann")
        val bobKeys = E2eKeys(context, "bob")
        // Both sides pass ann's id first and bob's second, so each derives the same key using its
        // own private key and the other's public key.
        val sent = E2eCrypto.roomKey(annKeys.privateKey(ann.first)!!, E2eCrypto.publicKeyOf(bob.second), ann.first, bob.first)
        val received = E2eCrypto.roomKey(bobKeys.privateKey(bob.first)!!, E2eCrypto.publicKeyOf(ann.second), ann.first, bob.first)
        val sealed = E2eCrypto.seal(sent, "meet at 5")
        assertEquals("meet at 5", E2eCrypto.open(received, sealed))
        val bytes = E2eCrypto.sealBytes(sent, byteArrayOf(1, 2, 3))
        // Adding one to the last byte alters the sealed data after sealing.
        bytes[bytes.size - 1] = (bytes.last() + 1).toByte()
        assertThrows(Exception::class.java) { E2eCrypto.openBytes(received, bytes) }
    }
}

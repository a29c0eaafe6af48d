/*
 * Sends a sealed text and photo from ann's app to bob and checks that the server holds neither in
 * the clear while bob's E2e opens both. Bob then answers sealed, and the test waits for ann's
 * store to emit the answer opened.
 */
package com.telnelix.courier.e2e

import com.telnelix.courier.Peer
import com.telnelix.courier.signIn
import com.telnelix.courier.waitFor
import kotlin.random.Random
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SealedChatTest {
    @Test fun directMessagesAndPhotosTravelSealedAndOpenOnTheOtherSide() = runBlocking {
        val app = RuntimeEnvironment.getApplication()
        val bob = Peer("bob")
        val bobE2e = E2e(app, bob.api, bob.json) { bob.me.id }
        // Bob's key is published before ann sends, since she seals for it.
        bobE2e.publish()
        val graph = signIn("ann")
        val ann = graph.sessions.session.value!!.courier
        val room = graph.api.directRoom(bob.me.id)
        graph.e2e.sendText(room, ann.id, "meet at 5")!!
        val photo = Random.nextBytes(4000)
        graph.e2e.sendMedia(room, ann.id, "IMAGE", photo, null)!!

        // The server holds only sealed text and bytes; Bob opens them.
        val (text, image) = bob.api.messages(room.id).takeLast(2)
        // The last two messages are ann's text and photo in the order sent, and the server's copy
        // of the text carries no plain text.
        assertNull(text.text)
        assertEquals("meet at 5", bobE2e.open(text).text)
        assertFalse(photo.contentEquals(bob.api.mediaBytes(image.mediaId!!)))
        assertArrayEquals(photo, bobE2e.mediaFile(image)!!.readBytes())

        // Bob's sealed answer arrives live and opened in Ann's app.
        waitFor("live socket") { graph.socket.connected.value }
        // UNDISPATCHED starts collecting on this thread at once, so the subscription exists before
        // bob sends.
        val received = async(Dispatchers.Default, CoroutineStart.UNDISPATCHED) { graph.store.messages.first { it.roomId == room.id } }
        bobE2e.sendText(bob.api.room(room.id), bob.me.id, "see you")
        // waitFor rather than await keeps the main looper running while the answer arrives.
        waitFor("the answer") { received.isCompleted }
        assertEquals("see you", received.await().text)
        graph.signOutLocally()
    }
}

/*
 * Checks under Robolectric that the live chat service turns server events into system
 * notifications: a text from another user, and an incoming call with its action buttons. Each test
 * instance signs in as ann, starts ChatService and waits for its socket before any test body runs,
 * because events only arrive through that socket. A Peer plays the other side, using its own api
 * and, for the call, its own socket and CallManager. Notifications are read back from the shadow
 * NotificationManager so their extras, actions and pending intents can be inspected, and signOut
 * clears the local session after each test.
 */
package com.telnelix.courier.live

import android.app.Notification
import android.app.NotificationManager
import com.telnelix.courier.Peer
import com.telnelix.courier.call.CallManager
import com.telnelix.courier.call.CallPhase
import com.telnelix.courier.call.CallTarget
import com.telnelix.courier.signIn
import com.telnelix.courier.waitFor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each read lists the notifications posted so far rather than a snapshot taken
     * when the instance was built.
     */
    private val shown get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    /**
     * Field initialisers run in order, so the service exists and is connected before the next
     * field reads the session.
     */
    private val graph = signIn("ann").also { g ->
        Robolectric.buildService(ChatService::class.java).create()
        waitFor("live socket") { g.socket.connected.value }
    }
    private val ann = graph.sessions.session.value!!.courier

    @After fun signOut() = graph.signOutLocally()

    @Test fun aMessageFromSomeoneElseIsNotifiedAndOpensItsRoom() {
        val bob = Peer("bob")
        val room = runBlocking { bob.api.directRoom(ann.id).also { bob.api.sendText(it.id, "lunch?") } }
        waitFor("message notification") { shown.any { it.category == Notification.CATEGORY_MESSAGE } }
        val note = shown.single { it.category == Notification.CATEGORY_MESSAGE }
        assertEquals("Bob Baker", note.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("lunch?", note.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // The content intent carries the room id, so tapping the notification opens the room the
        // message was sent to.
        assertEquals(room.id, shadowOf(note.contentIntent).savedIntent.getStringExtra("room_id"))
    }

    @Test fun anIncomingCallRingsWithAnswerAndDeclineAndDeclineEndsIt() {
        val bob = Peer("bob").connect()
        val bobCalls = CallManager(app, bob.api, bob.socket, CoroutineScope(Dispatchers.Default))
        bobCalls.call(CallTarget.Courier(ann.id, ann.displayName, false, false))
        // Requiring actions separates the ringing notification from any call notification posted
        // without buttons.
        waitFor("incoming-call notification") { shown.any { it.category == Notification.CATEGORY_CALL && it.actions != null } }
        val note = shown.single { it.category == Notification.CATEGORY_CALL && it.actions != null }
        assertEquals("Bob Baker", note.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(listOf("Decline", "Answer"), note.actions.map { it.title.toString() })
        // Index 0 is Decline, by the order asserted just above, and sending its intent stands for
        // the user's tap.
        note.actions[0].actionIntent.send()
        waitFor("declined on both sides") {
            bobCalls.state.value.phase == CallPhase.ENDED && graph.calls.state.value.phase != CallPhase.INCOMING
        }
        assertEquals("DECLINED", bobCalls.state.value.endReason)
        // The ringing notification is recognised by its two actions, and once the call is declined
        // none like it may remain.
        waitFor("ringing notification gone") { shown.none { it.category == Notification.CATEGORY_CALL && it.actions?.size == 2 } }
        bob.socket.disconnect()
    }
}

/*
 * Runs call flows with ann in a real MainActivity and other accounts as Peers, each with its own
 * CallManager, all through the shared server stand. Each step waits on both the screen's text and
 * the other side's call state, so it passes only when both ends agree. After each test, ann is
 * signed out and every peer is disconnected.
 */
package com.telnelix.courier.call

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import com.telnelix.courier.MainActivity
import com.telnelix.courier.Peer
import com.telnelix.courier.click
import com.telnelix.courier.has
import com.telnelix.courier.live.ChatService
import com.telnelix.courier.signIn
import com.telnelix.courier.waitFor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Calls from MainActivity (ann) to and from other accounts on their own sockets, through the server stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class CallsTest {
    /** Another account on its own socket, with a call manager built as CourierGraph builds it. */
    private inner class Other(username: String) {
        /**
         * Added to others here so the After step disconnects its socket; connect() returns only
         * once the socket is live.
         */
        val peer = Peer(username).connect().also { others += it }
        val me = peer.me
        val calls = CallManager(app, peer.api, peer.socket, CoroutineScope(SupervisorJob() + Dispatchers.Default))
        val state get() = calls.state.value
    }

    /**
     * Declared before bob because property initializers run in order, and bob's construction adds
     * to this list and uses app.
     */
    private val others = mutableListOf<Peer>()
    private val app = RuntimeEnvironment.getApplication()
    private val graph = signIn("ann")
    private val ann = graph.sessions.session.value!!.courier
    private val bob = Other("bob")
    private val calls get() = graph.calls.state.value
    private val shown get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    /**
     * Permissions are granted before the service and activity are created, so both start with
     * microphone and notification access.
     */
    private val main = run {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        Robolectric.buildService(ChatService::class.java).create()
        Robolectric.buildActivity(MainActivity::class.java).setup()
    }
    private val screen get() = main.get()

    init {
        // Runs after every initializer above, so the activity already exists when ann's socket is
        // awaited.
        waitFor("ann online") { graph.socket.connected.value }
    }

    @After fun signOut() {
        graph.signOutLocally()
        others.forEach { it.socket.disconnect() }
    }

    @Test fun callPlacedFromAChatGoesActiveAndHangingUpEndsItOnBothSides() {
        val room = runBlocking { graph.api.directRoom(bob.me.id) }
        // A new intent carrying the room id brings the activity to that chat, as a link or a
        // notification would.
        main.newIntent(Intent(MainActivity.ACTION_OPEN_ROOM).putExtra(MainActivity.EXTRA_ROOM, room.id))
        waitFor("the chat") { screen.has(bob.me.displayName) && screen.has("Call") }
        screen.click("Call", exact = true)
        waitFor("bob rung") { screen.has("Ringing") && bob.state.phase == CallPhase.INCOMING }
        bob.calls.accept()
        waitFor("both active") { calls.phase == CallPhase.ACTIVE && bob.state.phase == CallPhase.ACTIVE }
        screen.click("Mute")
        screen.click("Speaker")
        waitFor("muted, on the speaker") { calls.muted && calls.speaker }
        screen.click("Hang up")
        // Bob's side must not only end but record the reason "HANGUP".
        waitFor("both ended") { screen.has("Call ended") && bob.state.phase == CallPhase.ENDED && bob.state.endReason == "HANGUP" }
    }

    @Test fun callPlacedFromAContactThatIsDeclinedEndsAsDeclined() {
        waitFor("home") { screen.has("CONTACTS") }
        screen.click("CONTACTS")
        waitFor("the contacts") { screen.has(bob.me.displayName) && screen.has("Call") }
        screen.click("Call", exact = true)
        waitFor("bob rung") { screen.has("Ringing") && bob.state.phase == CallPhase.INCOMING }
        bob.calls.decline()
        waitFor("declined") { screen.has("Call declined") && calls.endReason == "DECLINED" }
    }

    @Test fun callAnsweredFromItsNotificationTakesInAPersonAndHangsUpFromTheOngoingOne() {
        val cid = Other("cid")
        bob.calls.call(CallTarget.Courier(ann.id, ann.displayName, false, false))
        // The ringing notification is the one with two actions; index 1 of those is taken as the
        // answer action below.
        waitFor("the ring") { screen.has("Incoming call") && shown.any { it.actions?.size == 2 } }
        val answer = shown.single { it.actions?.size == 2 }.actions[1]
        // The shadow keeps the intent the answer action would fire; handing it to the activity
        // answers as a tap would.
        main.newIntent(shadowOf(answer.actionIntent).savedIntent)
        waitFor("both active") { calls.phase == CallPhase.ACTIVE && bob.state.phase == CallPhase.ACTIVE }
        screen.click("Add")
        waitFor("the picker") { screen.has("Add to call") && screen.has(cid.me.displayName) }
        screen.click(cid.me.displayName)
        waitFor("cid rung") { cid.state.phase == CallPhase.INCOMING }
        cid.calls.accept()
        waitFor("a group of three") {
            // From cid's side the other participants are ann and bob, hence two.
            screen.has("In the call: ${bob.me.displayName}, ${cid.me.displayName}") && cid.state.participants.size == 2
        }
        // The ongoing call's notification has a single "Hang up" action; sending its PendingIntent
        // ends ann's part only.
        shown.single { it.actions?.singleOrNull()?.title?.toString() == "Hang up" }.actions[0].actionIntent.send()
        // Cid is left with bob alone, so the call outlives ann's leaving.
        waitFor("ann out, the others on") { calls.phase == CallPhase.ENDED && cid.state.participants.size == 1 }
    }

    @Test fun voiceChannelJoinShowsInTheRosterAndLeaves() {
        val server = runBlocking { graph.api.createServer("Voice depot") }
        runBlocking { bob.peer.api.joinInvite(server.inviteCode) }
        val voice = server.channels.first { it.type == "VOICE" }
        // Bob enters the voice channel first so that ann's roster shows him before she joins.
        bob.calls.call(CallTarget.Voice(voice.id, voice.name, server.name))
        screen.click("Servers")
        waitFor("the server") { screen.has(server.name) }
        screen.click(server.name)
        waitFor("bob in the roster") { screen.has("In voice · ${bob.me.displayName}") }
        screen.click("Join voice")
        waitFor("ann joined") { screen.has("With ${bob.me.displayName}") && bob.state.participants.any { it.id == ann.id } }
        screen.click("Leave")
        // Done when ann has no voice channel, bob sees no one else and her name is gone from the
        // screen.
        waitFor("ann left") { calls.voice == null && bob.state.participants.isEmpty() && !screen.has(ann.displayName) }
    }
}

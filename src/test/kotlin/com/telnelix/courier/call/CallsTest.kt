package com.telnelix.courier.call

import android.app.Activity
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import com.telnelix.courier.click
import com.telnelix.courier.Peer
import com.telnelix.courier.has
import com.telnelix.courier.signIn
import com.telnelix.courier.ui.CallOverlay
import com.telnelix.courier.ui.CourierTheme
import com.telnelix.courier.ui.ServerScreen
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
import org.robolectric.annotation.Config

/** Calls between the app (ann) and a second account (bob) on its own socket, through the server stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class CallsTest {
    /** Another account on its own socket, with a call manager built as CourierGraph builds it. */
    private inner class Other(username: String) {
        val peer = Peer(username).connect().also { others += it }
        val me = peer.me
        val calls = CallManager(app, peer.api, peer.socket, CoroutineScope(SupervisorJob() + Dispatchers.Default))
    }

    private val others = mutableListOf<Peer>()
    private val graph = signIn("ann")
    private val app = RuntimeEnvironment.getApplication()
    private val ann = graph.sessions.session.value!!.courier
    private val bob = Other("bob")
    private val calls get() = graph.calls.state.value
    private val bobs get() = bob.calls.state.value

    /** [content] with the call overlay over it, as MainActivity draws them, on the real graph. */
    private fun host(content: @Composable () -> Unit = {}): Activity =
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().apply {
            setContent {
                CourierTheme {
                    val state by graph.calls.state.collectAsState()
                    Box(Modifier.fillMaxSize()) {
                        content()
                        CallOverlay(
                            state = state,
                            loadPhonebook = { graph.api.contacts() },
                            amOnline = graph.store.online,
                            onAccept = { graph.calls.accept() },
                            onDecline = graph.calls::decline,
                            onHangUp = graph.calls::hangUp,
                            onToggleMute = graph.calls::toggleMute,
                            onToggleSpeaker = graph.calls::toggleSpeaker,
                            onPlaceAdHoc = { t -> graph.calls.invite(t) },
                        )
                    }
                }
            }
        }

    init {
        waitFor("ann online") { graph.socket.connected.value }
    }

    @After fun signOut() {
        graph.signOutLocally()
        others.forEach { it.socket.disconnect() }
    }

    @Test fun acceptedCallGoesActiveAndHangingUpEndsItOnBothSides() {
        val screen = host()
        bob.calls.call(CallTarget.Courier(ann.id, ann.displayName, false, false))
        waitFor("the ring") { screen.has("Incoming call") }
        screen.click("Answer")
        waitFor("both active") { calls.phase == CallPhase.ACTIVE && bobs.phase == CallPhase.ACTIVE }
        screen.click("Mute")
        screen.click("Speaker")
        waitFor("muted, on the speaker") { calls.muted && calls.speaker }
        screen.click("Hang up")
        waitFor("both ended") { screen.has("Call ended") && bobs.phase == CallPhase.ENDED && bobs.endReason == "HANGUP" }
    }

    @Test fun declinedCallEndsAsDeclined() {
        val screen = host()
        graph.calls.call(CallTarget.Courier(bob.me.id, bob.me.displayName, false, false))
        waitFor("bob rung") { screen.has("Ringing") && bobs.phase == CallPhase.INCOMING }
        bob.calls.decline()
        waitFor("declined") { screen.has("Call declined") && calls.endReason == "DECLINED" }
    }

    @Test fun personAddedFromThePickerJoinsTheCall() {
        val cid = Other("cid")
        val screen = host()
        bob.calls.call(CallTarget.Courier(ann.id, ann.displayName, false, false))
        waitFor("the ring") { screen.has("Incoming call") }
        screen.click("Answer")
        waitFor("active") { calls.phase == CallPhase.ACTIVE }
        screen.click("Add")
        waitFor("the picker") { screen.has("Add to call") && screen.has(cid.me.displayName) }
        screen.click(cid.me.displayName)
        waitFor("cid rung") { cid.calls.state.value.phase == CallPhase.INCOMING }
        cid.calls.accept()
        waitFor("a group of three") {
            screen.has("In the call: ${bob.me.displayName}, ${cid.me.displayName}") && cid.calls.state.value.participants.size == 2
        }
    }

    @Test fun voiceChannelJoinShowsInTheRosterAndLeaves() {
        val server = runBlocking { graph.api.createServer("Depot") }
        runBlocking { bob.peer.api.joinInvite(server.inviteCode) }
        val voice = server.channels.first { it.type == "VOICE" }
        val screen = host { ServerScreen(graph, server.id, ann.id, {}, {}, onPlaceCall = { graph.calls.call(it) }) }
        bob.calls.call(CallTarget.Voice(voice.id, voice.name, server.name))
        waitFor("bob in the roster") { screen.has("In voice · ${bob.me.displayName}") }
        screen.click("Join voice")
        waitFor("ann joined") { screen.has("With ${bob.me.displayName}") && bobs.participants.any { it.id == ann.id } }
        screen.click("Leave")
        waitFor("ann left") { calls.voice == null && bobs.participants.isEmpty() && !screen.has(ann.displayName) }
    }
}

package com.telnelix.courier.call

import android.app.Activity
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import com.telnelix.courier.click
import com.telnelix.courier.data.CourierApi
import com.telnelix.courier.graph
import com.telnelix.courier.has
import com.telnelix.courier.live.ChatSocket
import com.telnelix.courier.serverUrl
import com.telnelix.courier.ui.CallOverlay
import com.telnelix.courier.ui.CourierTheme
import com.telnelix.courier.ui.ServerScreen
import com.telnelix.courier.waitFor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.BeforeClass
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
    /** Another account's client: its own API, socket and call manager, built as CourierGraph builds them. */
    private inner class Other(context: Context, username: String) {
        val json = Json { ignoreUnknownKeys = true; explicitNulls = false }
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        var token: String? = null
        val api = CourierApi(serverUrl(), OkHttpClient(), json) { token }
        val me = runBlocking { api.login(username, "courier") }.also { token = it.token }.courier
        val socket = ChatSocket(OkHttpClient(), json, scope).apply { connect(api.socketUrl(token!!)) }
        val calls = CallManager(context, api, socket, scope)
        init { others += this }
    }

    private val others = mutableListOf<Other>()

    private val app = RuntimeEnvironment.getApplication()
    private val graph = app.graph
    private val ann = runBlocking { graph.api.login("ann", "courier") }.also { graph.signIn(it) }.courier
    private val bob = Other(app, "bob")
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
        waitFor("both sockets") { graph.socket.connected.value && bob.socket.connected.value }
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
        val cid = Other(app, "cid")
        val screen = host()
        waitFor("cid online") { cid.socket.connected.value }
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
        runBlocking { bob.api.joinInvite(server.inviteCode) }
        val voice = server.channels.first { it.type == "VOICE" }
        val screen = host { ServerScreen(graph, server.id, ann.id, {}, {}, onPlaceCall = { graph.calls.call(it) }) }
        bob.calls.call(CallTarget.Voice(voice.id, voice.name, server.name))
        waitFor("bob in the roster") { screen.has("In voice · ${bob.me.displayName}") }
        screen.click("Join voice")
        waitFor("ann joined") { screen.has("With ${bob.me.displayName}") && bobs.participants.any { it.id == ann.id } }
        screen.click("Leave")
        waitFor("ann left") { calls.voice == null && bobs.participants.isEmpty() && !screen.has(ann.displayName) }
    }

    companion object {
        @BeforeClass @JvmStatic fun server() {
            serverUrl()
        }
    }
}

package com.telnelix.courier.ui

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.telnelix.courier.Peer
import com.telnelix.courier.TestServer
import com.telnelix.courier.click
import com.telnelix.courier.graph
import com.telnelix.courier.has
import com.telnelix.courier.idle
import com.telnelix.courier.signIn
import com.telnelix.courier.stand
import com.telnelix.courier.type
import com.telnelix.courier.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Login, sign-up and the home screen, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    /** The screens as MainActivity shows them: login without a session, home with one. */
    private val host = Robolectric.buildActivity(ComponentActivity::class.java)

    // Its window would otherwise stay among the views the next test looks through.
    @After fun close() { host.pause().stop().destroy() }

    private fun app(): ComponentActivity = stand.let { host.setup().get() }.apply {
        setContent {
            CourierTheme {
                val s by graph.sessions.session.collectAsState()
                s?.let { HomeScreen(graph, it.courier.id, it.courier.displayName, it.courier.username, {}, {}, {}) }
                    ?: LoginScreen(graph)
            }
        }
        idle()
    }

    private fun signUp(name: String, phone: String, approve: Boolean): ComponentActivity = app().apply {
        type(name, 0); type(phone, 1); click("Sign up")
        waitFor("the waiting view") { has("Waiting for approval") }
        val token = graph.sessions.pendingSignup()!!.first
        TestServer.operator("signups/$token/${if (approve) "approve" else "reject"}", "")
    }

    @Test fun signUpApproved() = signUp("Dana", "+1 555 0199", approve = true).run {
        waitFor("home") { has("Account") }
    }

    @Test fun signUpRejected() = signUp("Eve", "+1 555 0198", approve = false).run {
        waitFor("the refusal") { has("declined") }
    }

    @Test fun logInWrongThenRight() = app().run {
        click("Username"); type("cid", 0); type("nope", 1); click("Sign in", exact = true)
        waitFor("the error") { has("Wrong username or password") }
        type("courier", 1); click("Sign in", exact = true)
        waitFor("home") { has("Account") }
    }

    private fun signedIn(username: String) = app().apply {
        signIn(username)
        waitFor("home") { has("Account") }
    }

    @Test fun chatsShowANewMessageAndFilter() = signedIn("ann").run {
        val bob = Peer("bob").api
        runBlocking { bob.sendText(bob.directRoom(graph.sessions.session.value!!.courier.id).id, "Lunch at noon?") }
        waitFor("the new message") { has("Lunch at noon?") }
        click("Groups")
        waitFor("the group only") { has("Courier team") && !has("Lunch at noon?") }
    }

    @Test fun signOut() = signedIn("ann").run {
        click("Account"); click("Sign out")
        waitFor("the login screen") { has("Welcome") }
        assertFalse(graph.signedIn)
    }
}

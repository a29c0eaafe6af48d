/*
 * Exercises bot features inside ChatScreen with native graphics: inline keyboards and callback
 * answers, command suggestions, inline results sent via a bot, a web app talking through its
 * JavaScript bridge, link cards, and bot creation shown in the bots tab. Each test signs in as ann
 * and waits for the socket. Where a test needs a bot, a fresh one is made through a second user's
 * chat with botfather, so tests never share bot state. Chats open in Robolectric activities
 * recorded in opened, which close tears down. UI is driven through the shared click, type, has and
 * waitFor helpers, with idle letting the main looper catch up.
 */
package com.telnelix.courier.ui

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsActions
import com.telnelix.courier.Peer
import com.telnelix.courier.TestServer
import com.telnelix.courier.click
import com.telnelix.courier.data.Courier
import com.telnelix.courier.graph
import com.telnelix.courier.find
import com.telnelix.courier.has
import com.telnelix.courier.idle
import com.telnelix.courier.nodes
import com.telnelix.courier.signIn
import com.telnelix.courier.stand
import com.telnelix.courier.texts
import com.telnelix.courier.type
import com.telnelix.courier.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Bots in a chat as Ann uses them, through the real ChatScreen against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BotChatTest {
    /**
     * Read from the application on every access, so it always reflects the graph set up by the
     * latest signIn.
     */
    private val graph get() = RuntimeEnvironment.getApplication().graph
    private lateinit var me: Courier
    /**
     * Every activity a test opens is added here so close can pause, stop and destroy it.
     */
    private val opened = mutableListOf<ActivityController<ComponentActivity>>()

    @Before fun signIn() {
        me = signIn("ann").sessions.session.value!!.courier
        waitFor("the socket") { graph.socket.connected.value }
    }

    /** Chats closed and their last UI work run, so the next test's looper starts empty. */
    @After fun close() {
        opened.forEach { it.pause().stop().destroy() }
        opened.clear()
        idle(200)
    }

    /** A bot of its own for a test, made by Cid through BotFather; Ann's chat with it, still empty. */
    private fun newBotRoom(): String {
        val cid = Peer("cid").api
        // Bot usernames must be new on each run; nanoTime modulo one billion keeps at most nine
        // digits, so 12345678901234 gives t678901234bot.
        val username = "t${System.nanoTime() % 1_000_000_000}bot"
        runBlocking {
            val father = cid.startBot("botfather").id
            // The three texts answer botfather's prompts in order, so they are sent one after
            // another in the same coroutine.
            for (text in listOf("/newbot", "Test bot", username)) cid.sendText(father, text)
        }
        // botProfile throws until the bot exists, so runCatching turns each failure into another
        // try of waitFor.
        waitFor("the bot") { runCatching { runBlocking { graph.api.botProfile(username) } }.isSuccess }
        // The id returned is ann's own room with the new bot, which starts empty.
        return runBlocking { graph.api.startBot(username) }.id
    }

    private fun group(): String = TestServer.group("Bots ${System.nanoTime()}")

    /**
     * Builds a fresh activity, shows ChatScreen for the room as the signed-in user, and idles so
     * the first composition has run before the caller looks at nodes.
     */
    private fun open(roomId: String): ComponentActivity {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().also { opened += it }.get()
        activity.setContent { CourierTheme { ChatScreen(graph, roomId, me.id, {}, {}) } }
        idle()
        return activity
    }

    /** Clicks the last node showing exactly [text] (a reply key lies below the message's own buttons). */
    private fun ComponentActivity.clickLast(text: String) {
        var node = nodes().last { text in it.texts() }
        // Text nodes are often not clickable themselves, so the walk climbs to the nearest
        // ancestor with an OnClick action; parent!! throws if the root is reached without one.
        while (SemanticsActions.OnClick !in node.config) node = node.parent!!
        node.config[SemanticsActions.OnClick].action!!()
        idle()
    }

    @Test fun startsABotAndPressesItsButtons() {
        val chat = open(newBotRoom())
        waitFor("the intro") { chat.has("I send back what you write. Try /start.") }
        chat.click("Start")
        waitFor("the greeting") { chat.has("Press me") }
        chat.click("Press me")
        // The answer to Press me comes as a toast, while the answer to Alert me is shown in the
        // chat's UI, so the two are checked differently.
        waitFor("the answer as a note") { ShadowToast.getTextOfLatestToast() == "You pressed “Press me”." }
        chat.click("Alert me")
        waitFor("the answer as an alert") { chat.has("You pressed “Alert me”.") }
    }

    @Test fun suggestsTheBotsCommandsAndSendsThePickedOne() {
        val chat = open(newBotRoom())
        chat.click("Start")
        waitFor("the composer") { chat.has("Press me") && chat.nodes().any { SemanticsActions.SetText in it.config } }
        chat.type("/h")
        // Only the commands offered for /h are expected, so Say hello must be filtered out.
        waitFor("the suggestions") { chat.has("What I do") && chat.has("Hide my keyboard") && !chat.has("Say hello") }
        chat.click("What I do")
        waitFor("the bot's answer, the suggestions gone") { chat.has("/hide - Hide my keyboard") && chat.find("What I do", exact = true) == null }
    }

    @Test fun sendsAnInlineResultViaTheBot() {
        val room = group()
        val chat = open(room)
        waitFor("the composer") { chat.nodes().any { SemanticsActions.SetText in it.config } }
        // Starting the text with the bot's handle in a group asks that bot for inline results for
        // the rest of the text.
        chat.type("@echobot hi there")
        waitFor("the results") { chat.has("Shout") }
        chat.click("Shout")
        val bob = Peer("bob").api
        waitFor("Bob to have it") { runBlocking { bob.messages(room) }.lastOrNull()?.text == "HI THERE" }
        // The message stored on the server records the bot it came via.
        assertEquals("echobot", runBlocking { bob.messages(room) }.last().extras?.viaBot?.username)
        waitFor("the label") { chat.has("via @echobot") }
    }

    @Test fun aWebAppFromAKeySendsDataBack() {
        val chat = open(newBotRoom())
        waitFor("the start bar") { chat.has("Start") }
        chat.click("Start")
        waitFor("the keyboard") { chat.has("Send my location") }
        chat.clickLast("Open app")
        waitFor("the web app") { chat.has("Reload") }
        // The web app's WebView is a classic view, so it is found by walking the window's view
        // tree rather than through Compose semantics.
        val web = webView(chat.window.decorView)!!
        val bridge = shadowOf(web).getJavascriptInterface("RemteBridge")
        fun post(raw: String) {
            // postMessage is called by reflection because the bridge object's type is not visible
            // here, and isAccessible lets a method of a non-public class be invoked. Each post is
            // followed by idle so its effect on the UI has run.
            bridge.javaClass.getMethod("postMessage", String::class.java).apply { isAccessible = true }.invoke(bridge, raw)
            idle()
        }
        // The page shows its main button; pressing it goes back to the page.
        post("""{"t":"web_app_setup_main_button","d":{"is_visible":true,"text":"Pay now"}}""")
        chat.click("Pay now")
        // Pressing the main button is reported back by evaluating JavaScript in the page, which
        // the WebView shadow records.
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("main_button_pressed"))
        // Objects where plain values belong are read as absent; a button that isn't an object is skipped.
        post("""{"t":{"x":1}}""")
        post("""{"t":"web_app_data_send","d":{"data":{"x":1}}}""")
        post("""{"t":"web_app_open_popup","d":{"message":"Sure?","buttons":["Yes",{"id":"n","type":"ok"}]}}""")
        // Of the popup's two buttons, the plain string is skipped and the object of type ok is
        // shown as OK; clicking it must report its id n back to the page.
        chat.click("OK", exact = true)
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("\"button_id\":\"n\""))
        // Data given as a string, unlike the object posted above, reaches the bot, which answers
        // in the chat.
        post("""{"t":"web_app_data_send","d":{"data":"42"}}""")
        waitFor("the bot's answer") { chat.has("The web app sent: 42") }
    }

    @Test fun showsALinkCardAndAsksBeforeOpening() {
        val room = group()
        // The link points at the test server, so the card's title is fetched from it.
        val url = "${stand.baseUrl}/developers"
        runBlocking { Peer("bob").api.sendText(room, "Docs: $url") }
        val chat = open(room)
        waitFor("the card") { chat.has("Courier for developers") }
        chat.click("Courier for developers")
        waitFor("the link dialog") { chat.has("Open this link?") }
        chat.click("Open link")
        // Confirming the dialog starts an intent carrying exactly the posted URL.
        assertEquals(url, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.dataString)
    }

    @Test fun botFatherMakesABotThatShowsInTheBotsTab() {
        val app = Robolectric.buildActivity(ComponentActivity::class.java).setup().also { opened += it }.get()
        // As MainActivity shows them: home, or the chat opened from it until Back.
        app.setContent {
            CourierTheme {
                var room by remember { mutableStateOf<String?>(null) }
                room?.let { ChatScreen(graph, it, me.id, { room = null }, {}) }
                    ?: HomeScreen(graph, me.id, me.displayName, me.username, { room = it }, {}, {})
            }
        }
        idle()
        // clickLast takes the last node showing Bots and climbs to its clickable ancestor.
        app.clickLast("Bots")
        app.click("Open BotFather")
        waitFor("BotFather's chat") { app.has("Send /newbot to make yours.") }
        app.click("Start")
        waitFor("BotFather's help") { app.has("I can help you make and manage Courier bots.") }
        val username = "pal${System.nanoTime() % 1_000_000_000}bot"
        // Each step types a text, sends it and waits for the part of botfather's reply that asks
        // for the next one, so the three answers go in the order the dialogue needs.
        for ((text, answer) in listOf("/newbot" to "choose a name", "Pal" to "choose a username", username to "Done!")) {
            app.type(text)
            app.click("Send")
            waitFor(answer) { app.has(answer) }
        }
        app.click("Back")
        app.clickLast("Bots")
        waitFor("the new bot among mine") {
            // Scrolled down to "My bots", below the intro.
            app.nodes().firstOrNull { SemanticsActions.ScrollBy in it.config }?.let { it.config[SemanticsActions.ScrollBy].action!!(0f, 5000f) }
            app.has("@$username")
        }
    }

    /**
     * Depth-first search of the view tree that returns the first WebView found, or null.
     */
    private fun webView(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { webView(view.getChildAt(it)) }
        else -> null
    }
}

/*
 * Gives Robolectric tests a user's hands. idle and waitFor run the main looper in 16 ms frames
 * while real threads answer. nodes and find walk the semantics trees of every window root, and
 * click, longClick and type fire semantics actions and then idle. signIn, Peer, startMain and
 * TestServer all reach the one shared server stand.
 */
package com.telnelix.courier

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.telnelix.courier.data.Courier
import com.telnelix.courier.data.CourierApi
import com.telnelix.courier.live.ChatSocket
import com.telnelix.courier.server.CourierServer
import java.net.URI
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

/** Drives Compose screens under Robolectric through their semantics, as a user would. */

/** Lets the main looper run for [ms] of clock time, in frames, so Compose and posted work go on. */
fun idle(ms: Long = 50) {
    // Frames 16 ms apart: with none, an endless animation (the backdrop, typing dots) never lets the clock move.
    ShadowChoreographer.setPostFrameCallbackDelay(16)
    // Runs first so the frames below reach this test's Choreographer rather than one left from an
    // earlier test.
    freshCompose()
    val looper = shadowOf(Looper.getMainLooper())
    var left = ms
    // Only whole 16 ms frames run: ms = 50 takes four passes (50, 34, 18, 2), so the clock moves
    // 64 ms.
    while (left > 0) { looper.idleFor(Duration.ofMillis(16)); layOut(); left -= 16 }
}

/**
 * Compose measures what changed without a recomposition (a lazy list's new items) in its draw
 * pass, which Robolectric never runs: lay out the roots that wait, as Compose's own test rule does.
 */
@OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
private fun layOut() {
    // WindowManagerGlobal's private mViews list holds every window's root view, dialogs' included,
    // and is read by reflection.
    val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
    @Suppress("UNCHECKED_CAST")
    val views = global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<View>
    views.toList().flatMap(::roots).forEach { if (it.hasPendingMeasureOrLayout) it.measureAndLayoutForTest() }
}

/** Waits (really, for background I/O) until [check] holds, running the UI meanwhile. */
fun waitFor(what: String = "condition", timeoutMs: Long = 30_000, check: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        idle(32)
        // The check runs after each idle and before the deadline test, so a condition that comes
        // true on the last pass still counts.
        if (check()) return
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
        Thread.sleep(20)
    }
}

/**
 * Compose's main dispatcher is made once per run and keeps its Choreographer; what it had posted
 * when a test ended goes with the looper's queue, leaving it stuck. At each test's first idle,
 * point it at this test's Choreographer and post its callback again.
 */
private var composeTest: WeakReference<Any>? = null

private fun freshCompose() {
    val app = RuntimeEnvironment.getApplication()
    // Robolectric gives each test a new application, so an unchanged one means this test is
    // already set up. The weak reference lets an earlier test's application be collected.
    if (composeTest?.get() === app) return
    composeTest = WeakReference(app)
    val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
    fun field(o: Any, name: String) = o.javaClass.getDeclaredField(name).apply { isAccessible = true }
    val now = Choreographer.getInstance()
    field(dispatcher, "choreographer").set(dispatcher, now)
    // The frame clock keeps its own Choreographer, so both references must move for frames to
    // arrive.
    field(dispatcher.frameClock, "choreographer").set(dispatcher.frameClock, now)
    val callback = field(dispatcher, "dispatchCallback").get(dispatcher)
    (field(dispatcher, "handler").get(dispatcher) as Handler).post(callback as Runnable)
    // The same callback object serves as the handler's Runnable and as the Choreographer's frame
    // callback, so both paths are posted anew.
    now.postFrameCallback(callback as Choreographer.FrameCallback)
}

/**
 * Depth-first over the view tree, collecting every ViewRootForTest; the search does not look
 * inside a root it has found.
 */
private fun roots(view: View): List<ViewRootForTest> = when (view) {
    is ViewRootForTest -> listOf(view)
    is ViewGroup -> (0 until view.childCount).flatMap { roots(view.getChildAt(it)) }
    else -> emptyList()
}

/** Every semantics node on screen, dialogs' included. */
fun Activity.nodes(): List<SemanticsNode> {
    val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
    @Suppress("UNCHECKED_CAST")
    val windows = global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<View>
    // distinct drops the decor view when the global list already holds it, so its nodes are not
    // listed twice.
    val views = (listOf(window.decorView) + windows).distinct()
    fun walk(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::walk)
    // Unmerged trees give each node separately, so a text inside a button is its own node and
    // click climbs to the button.
    return views.flatMap(::roots).flatMap { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
}

/**
 * A node's strings are its text spans, then its editable text, then its content descriptions, in
 * that order.
 */
fun SemanticsNode.texts(): List<String> =
    (config.getOrNull(SemanticsProperties.Text).orEmpty().map(AnnotatedString::text) +
        listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text) +
        config.getOrNull(SemanticsProperties.ContentDescription).orEmpty())

/**
 * The first match in window and tree order wins; without exact, find("Call") also matches "Call
 * ended".
 */
fun Activity.find(text: String, exact: Boolean = false): SemanticsNode? =
    nodes().firstOrNull { n -> n.texts().any { if (exact) it == text else it.contains(text) } }

fun Activity.has(text: String) = find(text) != null

/** Clicks the node showing [text], or the nearest clickable ancestor of it. */
fun Activity.click(text: String, exact: Boolean = false) {
    waitFor("a node showing \"$text\"", 10_000) { find(text, exact) != null }
    var node = find(text, exact)
    // Climbs from the matched node through its parents until one carries OnClick; reaching the top
    // with none leaves node null.
    while (node != null && SemanticsActions.OnClick !in node.config) node = node.parent
    val action = node?.config?.getOrNull(SemanticsActions.OnClick)?.action ?: throw AssertionError("\"$text\" is not clickable")
    action()
    idle()
}

/** Types [value] into the [index]th text field on screen. */
fun Activity.type(value: String, index: Int = 0) {
    // Counts only nodes with SetText, in the order nodes returns them, so index 1 is the second
    // text field across all windows.
    val field = nodes().filter { SemanticsActions.SetText in it.config }.getOrNull(index)
        ?: throw AssertionError("no text field #$index")
    field.config[SemanticsActions.SetText].action!!(AnnotatedString(value))
    idle()
}

fun Activity.screenText(): String = nodes().flatMap { it.texts() }.joinToString(" | ")

/**
 * The server stand-in the tests share, on the port of `courier.api.url` that the build reserved
 * (pom.xml), since the app reads that URL once. Touch it before the app talks to the server.
 */
val stand: CourierServer by lazy { CourierServer().apply { start(URI(BuildConfig.COURIER_API_URL).port) } }

/** This test's app, signed in as [username] (password "courier") at the stand-in. */
fun signIn(username: String): CourierGraph {
    stand
    val graph = RuntimeEnvironment.getApplication().graph
    graph.signIn(runBlocking { graph.api.login(username, "courier") })
    return graph
}

/** Someone else on their own client, made of the app's classes: [api], and [socket] once [connect]ed. */
class Peer(username: String) {
    /**
     * The API reads this through its lambda, so once the login below sets it, later calls carry
     * it.
     */
    private var token: String? = null
    val json = Json { ignoreUnknownKeys = true; explicitNulls = false }
    val api = CourierApi(stand.baseUrl, OkHttpClient(), json) { token }
    val me: Courier = runBlocking { api.login(username, "courier") }.also { token = it.token }.courier
    val socket = ChatSocket(OkHttpClient(), json, CoroutineScope(Dispatchers.Default))

    /**
     * Waits until the socket reports itself connected, so a test can rely on live events right
     * after connect().
     */
    fun connect() = apply { socket.connect(api.socketUrl(token!!)); waitFor("${me.username} online") { socket.connected.value } }
}

/** MainActivity, started as its launcher does, signed in as [username]; [intent] as a link or a notification hands it. */
fun startMain(username: String, intent: Intent? = null): ActivityController<MainActivity> {
    signIn(username)
    idle() // frames 16 ms apart before the backdrop's endless drift starts
    return Robolectric.buildActivity(MainActivity::class.java, intent).also { it.setup() }
}

/** Long-presses the node showing [text], or the nearest long-clickable ancestor of it. */
fun Activity.longClick(text: String) {
    waitFor("a node showing \"$text\"", 10_000) { has(text) }
    var node = find(text)
    while (node != null && SemanticsActions.OnLongClick !in node.config) node = node.parent
    val action = node?.config?.getOrNull(SemanticsActions.OnLongClick)?.action ?: throw AssertionError("\"$text\" is not long-clickable")
    action()
    idle()
}

/** The stand-in's operator, as the tests reach it. */
object TestServer {
    /** An operator call (`/operator/...`), answering the envelope's data. */
    fun operator(path: String, body: String): JsonElement? {
        val request = Request.Builder().url("${stand.baseUrl}/operator/$path").post(body.toRequestBody("application/json".toMediaType())).build()
        val text = OkHttpClient().newCall(request).execute().use { it.body!!.string() }
        // Answers the data field of the reply's JSON envelope, or null when it has none.
        return Json.parseToJsonElement(text).jsonObject["data"]
    }

    /** A new group of Ann and Bob named [name]: its room id. */
    fun group(name: String): String =
        operator("groups", """{"name":"$name","usernames":["ann","bob"]}""")!!.jsonPrimitive.content
}

package com.telnelix.courier

import android.app.Activity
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
import com.telnelix.courier.server.CourierServer
import java.net.URI
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.util.ReflectionHelpers

/** Drives Compose screens under Robolectric through their semantics, as a user would. */

/** Lets the main looper run for [ms] of clock time, in frames, so Compose and posted work go on. */
fun idle(ms: Long = 50) {
    val looper = shadowOf(Looper.getMainLooper())
    var left = ms
    while (left > 0) { looper.idleFor(Duration.ofMillis(16)); left -= 16 }
}

/** Waits (really, for background I/O) until [check] holds, running the UI meanwhile. */
fun waitFor(what: String = "condition", timeoutMs: Long = 10_000, check: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        idle(32)
        if (check()) return
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
        Thread.sleep(20)
    }
}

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
    val views = (listOf(window.decorView) + windows).distinct()
    fun walk(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::walk)
    return views.flatMap(::roots).flatMap { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
}

fun SemanticsNode.texts(): List<String> =
    (config.getOrNull(SemanticsProperties.Text).orEmpty().map(AnnotatedString::text) +
        listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text) +
        config.getOrNull(SemanticsProperties.ContentDescription).orEmpty())

fun Activity.find(text: String, exact: Boolean = false): SemanticsNode? =
    nodes().firstOrNull { n -> n.texts().any { if (exact) it == text else it.contains(text) } }

fun Activity.has(text: String) = find(text) != null

/** Clicks the node showing [text], or the nearest clickable ancestor of it. */
fun Activity.click(text: String, exact: Boolean = false) {
    var node: SemanticsNode? = find(text, exact) ?: throw AssertionError("no node shows \"$text\"")
    while (node != null && SemanticsActions.OnClick !in node.config) node = node.parent
    val action = node?.config?.getOrNull(SemanticsActions.OnClick)?.action ?: throw AssertionError("\"$text\" is not clickable")
    action()
    idle()
}

/** Types [value] into the [index]th text field on screen. */
fun Activity.type(value: String, index: Int = 0) {
    val field = nodes().filter { SemanticsActions.SetText in it.config }.getOrNull(index)
        ?: throw AssertionError("no text field #$index")
    field.config[SemanticsActions.SetText].action!!(AnnotatedString(value))
    idle()
}

fun Activity.screenText(): String = nodes().flatMap { it.texts() }.joinToString(" | ")

/**
 * Readies Compose for a test. Compose keeps one UI dispatcher per JVM, bound to the Choreographer of
 * the first test, and Robolectric gives each test a new one: the dispatcher is pointed at it, and
 * freed of a dispatch the last test's reset dropped. Endless animations (the backdrop's drift, typing
 * dots) then wait a frame each, or the looper would never idle.
 */
fun readyCompose() {
    val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
    val choreographer = Choreographer.getInstance()
    ReflectionHelpers.setField(dispatcher, "choreographer", choreographer)
    ReflectionHelpers.setField(dispatcher, "handler", Handler.createAsync(Looper.getMainLooper()))
    ReflectionHelpers.setField(dispatcher.frameClock, "choreographer", choreographer)
    ReflectionHelpers.setField(dispatcher, "scheduledTrampolineDispatch", false)
    ReflectionHelpers.setField(dispatcher, "scheduledFrameDispatch", false)
    ShadowChoreographer.setPostFrameCallbackDelay(16)
}

/**
 * The server stand-in all tests share, at the address the build gives the app (courier.api.url).
 * It is started once per run: system properties are the JVM's, so another Robolectric sandbox finds it.
 */
val serverUrl: String by lazy {
    val url = System.getProperty("courier.api.url")
    if (System.getProperties().putIfAbsent("courier.server.started", "yes") == null) CourierServer().start(URI(url).port)
    url
}

/*
 * Drives login, sign-up and the home screen under Robolectric: each test changes something on the
 * test server through TestServer or Peer, then waits for the screen to show it. app() hosts the
 * screens in a bare ComponentActivity whose content follows the session flow, so signing in or out
 * swaps LoginScreen and HomeScreen in place. main() starts MainActivity itself, for tests that
 * need its full home. Both keep their controller in host, and close() tears it down after every
 * test.
 */
package com.telnelix.courier.ui

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import com.telnelix.courier.MainActivity
import com.telnelix.courier.Peer
import com.telnelix.courier.TestServer
import com.telnelix.courier.click
import com.telnelix.courier.graph
import com.telnelix.courier.has
import com.telnelix.courier.find
import com.telnelix.courier.idle
import com.telnelix.courier.longClick
import com.telnelix.courier.signIn
import com.telnelix.courier.startMain
import com.telnelix.courier.stand
import com.telnelix.courier.texts
import com.telnelix.courier.type
import com.telnelix.courier.waitFor
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Login, sign-up and the home screen, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    /** The screens as MainActivity shows them: login without a session, home with one. */
    private var host: ActivityController<out ComponentActivity>? = null

    // Its window would otherwise stay among the views the next test looks through.
    @After fun close() { host?.pause()?.stop()?.destroy() }

    /**
     * The controller goes into host before setup() runs the activity through its lifecycle, so
     * close() can find it even if setup fails; get() then returns the activity for setContent.
     */
    private fun app(): ComponentActivity = stand.let { Robolectric.buildActivity(ComponentActivity::class.java).also { host = it }.setup().get() }.apply {
        setContent {
            CourierTheme {
                // Collected as state, the session recomposes this block on every change: null
                // shows LoginScreen and anything else shows HomeScreen for that courier, which is
                // how signOut() lands back at login.
                val s by graph.sessions.session.collectAsState()
                s?.let { HomeScreen(graph, it.courier.id, it.courier.displayName, it.courier.username, {}, {}, {}) }
                    ?: LoginScreen(graph)
            }
        }
        idle()
    }

    /**
     * Types the name into the first field and the phone into the second. It waits for the waiting
     * view before deciding, so the sign-up already exists when the operator acts; the caller then
     * waits for the outcome itself.
     */
    private fun signUp(name: String, phone: String, approve: Boolean): ComponentActivity = app().apply {
        type(name, 0); type(phone, 1); click("Sign up")
        waitFor("the waiting view") { has("Waiting for approval") }
        // The first of the pending pair is the token the operator route takes; with nothing
        // pending, the !! fails the test here.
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
        // The first attempt pairs username cid with a wrong password so the error shows. Only
        // field 1 is retyped afterwards, so the second try also proves the username survived the
        // failed attempt.
        click("Username"); type("cid", 0); type("nope", 1); click("Sign in", exact = true)
        waitFor("the error") { has("Wrong username or password") }
        type("courier", 1); click("Sign in", exact = true)
        waitFor("home") { has("Account") }
    }

    private fun signedIn(username: String) = app().apply {
        signIn(username)
        waitFor("home") { has("Account") }
    }

    /**
     * Another peer writes into its direct room with the courier read from the live session, so the
     * list must pick the message up unprompted. The Groups filter must then keep the group and
     * drop that direct chat.
     */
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

    /** MainActivity itself, signed in as [username]. */
    private fun main(username: String): MainActivity = startMain(username).also { host = it }.get()

    /** The texts of the row (the nearest clickable) that shows [text]. */
    private fun Activity.row(text: String): List<String> {
        // Walks up from the node with exactly this text to the nearest ancestor with an OnClick
        // action, then gathers its texts and its descendants' texts depth-first. If no ancestor is
        // clickable, node runs out to null and the result is empty; a row holding Unread and a
        // badge 3 gives [Unread, 3].
        var node = find(text, exact = true)
        while (node != null && SemanticsActions.OnClick !in node.config) node = node.parent
        fun all(n: SemanticsNode): List<String> = n.texts() + n.children.flatMap(::all)
        return node?.let(::all).orEmpty()
    }

    /** Waits for [check], fetching the rooms afresh meanwhile: a fetch that crossed a change would hide it. */
    private fun ComponentActivity.synced(what: String, check: () -> Boolean) {
        var fetch: Job? = null
        // Each failed check launches a store refresh unless one is still running, so refreshes
        // never overlap. It then yields false so waiting goes on, and a later refresh picks up a
        // change an earlier one missed.
        waitFor(what) { check() || false.also { if (fetch?.isActive != true) fetch = lifecycleScope.launch { graph.store.refresh() } } }
    }

    /**
     * Takes the first text of the Unread row that parses as a whole number after trimming:
     * [Unread, 3] gives 3, while no badge or no row gives 0.
     */
    private fun Activity.unreadCount() = row("Unread").firstNotNullOfOrNull { it.trim().toIntOrNull() } ?: 0

    @Test fun chatsSearchFavouritesUnreadArchiveAndPresence() {
        val bob = Peer("bob")
        // The nanoTime suffix makes the group new on each run, so an earlier run's group can't
        // satisfy the waits. The search below types the suffix's last five digits.
        val name = "Picnic ${System.nanoTime()}"
        val room = TestServer.group(name)
        runBlocking { bob.api.sendText(room, "Bring plums") }
        main("ann").run {
            waitFor("the new chat") { has(name) }
            val unread = unreadCount()
            click("New message"); click("Search") /* the field takes focus, as under a finger */; type(name.takeLast(5))
            waitFor("the one found") { has(name) && !has("Courier team") }
            click("Close", exact = true)
            longClick(name); click("Add to favorites"); click("Favorites", exact = true)
            synced("the favourites") { has(name) && !has("Courier team") }
            click("Unread", exact = true)
            waitFor("the unread chat") { has(name) }
            click(name)
            waitFor("the chat") { has("Back") && has("2 members") }
            click("Back")
            click("Unread", exact = true)
            synced("the chat read") { !has(name) && unreadCount() == unread - 1 }
            // Favourites only, so the sections below the rooms are in view.
            click("Favorites", exact = true)
            longClick(name); click("Archive", exact = true)
            // The header counts all archived chats, so 1 assumes ann has no other archived chat;
            // unarchiving brings it back to 0.
            synced("the chat archived") { !has(name) && has("ARCHIVED CHATS · 1") }
            click("ARCHIVED CHATS")
            longClick(name); click("Unarchive")
            synced("the chat back") { has(name) && has("ARCHIVED CHATS · 0") }
            click("CONTACTS")
            waitFor("Bob listed") { has("Bob Baker") }
            bob.connect()
            waitFor("Bob online") { "online" in row("Bob Baker") }
            bob.socket.disconnect()
        }
    }

    @Test fun contactsFromTheAddressBookOpenAChat() {
        // Contacts need READ_CONTACTS, and Phonebook is registered under the contacts authority,
        // so the app's contacts queries are answered by its single row.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS)
        Robolectric.setupContentProvider(Phonebook::class.java, ContactsContract.AUTHORITY)
        main("cid").run {
            click("Favorites", exact = true) // none: the contacts are in view
            click("CONTACTS")
            waitFor("Bob, from the address book") { has("Bob Baker") }
            assertFalse(has("Ann Archer")) // on Courier, but not in the address book
            click("Bob Baker")
            waitFor("the chat with Bob") { has("Back") && has("Bob Baker") }
        }
    }
}

/** The phone's address book: Bob's number, as people write it. */
private class Phonebook : ContentProvider() {
    override fun onCreate() = true
    /**
     * Every query, whatever its URI, projection, selection or order, gets the same one-row cursor
     * with only the NUMBER column. That number is written with a dash, so the app has to match it
     * to the server account despite its format. Inserts, deletes and updates change nothing.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
        MatrixCursor(arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER)).apply { addRow(arrayOf("+1 555-0102")) }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

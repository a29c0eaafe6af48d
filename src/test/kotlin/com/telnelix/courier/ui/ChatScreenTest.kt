/*
 * Drives the real ChatScreen as ann, with a Peer on the other side, to check messaging end to end:
 * history paging, the text cap, photos, voice notes, locations, deletion, forwarding, reactions,
 * pins, copying, ticks, typing, polls, buzzes, gifts and calls. Most tests make a new group and
 * open it in an activity, also getting hold of its ChatViewModel. They act through UI nodes or the
 * model, then check the result both on screen and in what the peer reads back from the server.
 * Activities are tracked in opened and torn down in close, and the screen's call requests are
 * collected in placed. Touch, permissions, location and media playback come from Robolectric
 * shadows.
 */
package com.telnelix.courier.ui

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.lifecycle.ViewModelProvider
import com.telnelix.courier.CourierGraph
import com.telnelix.courier.Peer
import com.telnelix.courier.TestServer
import com.telnelix.courier.call.CallTarget
import com.telnelix.courier.click
import com.telnelix.courier.find
import com.telnelix.courier.has
import com.telnelix.courier.idle
import com.telnelix.courier.longClick
import com.telnelix.courier.nodes
import com.telnelix.courier.signIn
import com.telnelix.courier.texts
import com.telnelix.courier.type
import com.telnelix.courier.waitFor
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

/** A chat as Ann uses it, through the real ChatScreen against the server stand-in; Bob is on the other side. */
@RunWith(RobolectricTestRunner::class)
class ChatScreenTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var graph: CourierGraph
    private lateinit var me: String
    private lateinit var bob: Peer
    /**
     * Filled by ChatScreen's call callback, so a test can see which target a call was placed to
     * without starting one.
     */
    private val placed = mutableListOf<CallTarget>()
    private val opened = mutableListOf<ActivityController<ComponentActivity>>()

    @Before fun signIn() {
        graph = signIn("ann")
        me = graph.sessions.session.value!!.courier.id
        bob = Peer("bob")
        waitFor("the socket") { graph.socket.connected.value }
    }

    /**
     * Chats closed, so their windows leave the screen, and their last UI work run: the next test's
     * looper starts empty, and Compose's UI dispatcher must not be left waiting on a dropped task.
     */
    @After fun close() {
        opened.forEach { it.pause().stop().destroy() }
        opened.clear()
        idle(200)
    }

    /** A new group of Ann and Bob, so each test starts from an empty room. */
    private fun group(name: String = "Test ${System.nanoTime()}"): String {
        val id = TestServer.group(name)
        // Waiting until the store lists the room makes sure the screen can find it when it opens.
        waitFor("the group to be listed") { graph.store.rooms.value.any { it.id == id } }
        return id
    }

    private fun open(roomId: String): Pair<ComponentActivity, ChatViewModel> {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().also { opened += it }.get()
        activity.setContent { CourierTheme { ChatScreen(graph, roomId, me, {}, { placed += it }) } }
        idle()
        // The view model is looked up on the activity under the room id; the test relies on
        // ChatScreen storing it under that key, so both refer to the same instance.
        val model = ViewModelProvider(activity)[roomId, ChatViewModel::class.java]
        // The chat is ready only once loading has ended with a room, and idle(200) then lets the
        // first messages be laid out.
        waitFor("the room to load") { !model.ui.value.loading && model.ui.value.room != null }
        idle(200)
        return activity to model
    }

    /**
     * What the peer gets from the server for the room, used to check what actually arrived there.
     */
    private fun on(room: String) = runBlocking { bob.api.messages(room) }

    private fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

    /** The clickable nodes on the line of the node showing [text], left to right. */
    private fun Activity.clickablesBeside(text: String): List<SemanticsNode> {
        // The vertical centre of the text's node fixes the row, and a clickable node belongs to
        // the row when its top-to-bottom span contains that y.
        val y = find(text)!!.boundsInWindow.center.y
        return nodes().filter { SemanticsActions.OnClick in it.config && y in it.boundsInWindow.top..it.boundsInWindow.bottom }
            .sortedBy { it.boundsInWindow.left }
    }

    private fun SemanticsNode.tap() { config[SemanticsActions.OnClick].action!!(); idle() }

    /** A finger on the node showing [text]: down, moved by (dx, dy) px, [meanwhile], and up. */
    private fun Activity.drag(text: String, dx: Float, dy: Float, meanwhile: () -> Unit = {}) {
        val at = find(text)!!.boundsInWindow.center
        // All events of one gesture share this down time, as MotionEvent expects.
        val down = SystemClock.uptimeMillis()
        fun send(action: Int, x: Float, y: Float) {
            window.decorView.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0))
            idle()
        }
        send(MotionEvent.ACTION_DOWN, at.x, at.y)
        // A pure hold sends no move event, only down and up.
        if (dx != 0f || dy != 0f) send(MotionEvent.ACTION_MOVE, at.x + dx, at.y + dy)
        // meanwhile runs with the finger still down, so it can inspect or disturb a recording in
        // progress.
        meanwhile()
        send(MotionEvent.ACTION_UP, at.x + dx, at.y + dy)
    }

    /** The recorder has nothing to record here, so the note's file gets bytes, and it lasts long enough. */
    private fun recorded(model: ChatViewModel) {
        // The view model's private recorder and that recorder's output file are reached by
        // reflection, so renaming either field breaks this helper.
        val recorder = ChatViewModel::class.java.getDeclaredField("recorder").apply { isAccessible = true }.get(model)
        val file = recorder.javaClass.getDeclaredField("file").apply { isAccessible = true }.get(recorder) as File
        // 2048 bytes are written straight into the file, so the note has content.
        file.writeBytes(ByteArray(2048) { it.toByte() })
        Thread.sleep(750)
    }

    @Test fun loadsHistoryAndOlderPages() {
        val room = group()
        runBlocking { repeat(60) { bob.api.sendText(room, "note $it") } }
        val (chat, model) = open(room)
        // Of 60 messages only the newest page of 50 loads, notes 10 to 59, so note 59 is on
        // screen.
        assertEquals(50, model.ui.value.messages.size)
        assertTrue(chat.has("note 59"))
        // Scrolled to the oldest message of the page, the page before it comes.
        chat.nodes().first { SemanticsActions.ScrollToIndex in it.config }.config[SemanticsActions.ScrollToIndex].action!!(49)
        waitFor("the older page") { model.ui.value.messages.size == 60 }
        assertEquals("note 0", model.ui.value.messages.first().text)
    }

    @Test fun sendsTextCappedAt4000Characters() {
        val room = group()
        val (chat, _) = open(room)
        // hello, a space and 4100 x make 4106 characters, and the copy on the server must be cut
        // to 4000.
        chat.type("hello " + "x".repeat(4100))
        chat.click("Send")
        waitFor("Bob to have it") { on(room).any { it.text?.startsWith("hello x") == true } }
        assertEquals(4000, on(room).last().text!!.length)
    }

    @Test fun sendsAPhotoFromTheGalleryAndOpensIt() {
        val room = group()
        val (chat, model) = open(room)
        // An 8 by 8 JPEG at quality 90 is enough to be a real image the app can read and upload.
        val jpeg = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val file = File(chat.cacheDir, "pick.jpg").apply { writeBytes(jpeg.toByteArray()) }
        chat.click("Attach")
        chat.click("Gallery")
        val picker = shadowOf(chat).nextStartedActivityForResult
        // The gallery result is fed back as a file Uri, as a picker would return.
        shadowOf(chat).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        waitFor("the photo on the server") { on(room).any { it.kind == "IMAGE" } }
        waitFor("the photo in the chat") { chat.has("Photo") }
        chat.click("Photo")
        // Opening the viewer adds a second node showing Photo on top of the chat's own.
        waitFor("the viewer") { chat.nodes().count { "Photo" in it.texts() } == 2 }
        assertEquals(1, model.ui.value.messages.count { it.kind == "IMAGE" })
    }

    @Test fun sendsAPhotoFromTheCamera() {
        grant(Manifest.permission.CAMERA)
        val room = group()
        val (chat, _) = open(room)
        chat.click("Attach")
        chat.click("Camera")
        val camera = shadowOf(chat).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        // The camera app writes its shot where it was told, through the app's file provider.
        val output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        chat.contentResolver.openOutputStream(output)!!.use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // The result carries no data because the shot is already in the place the intent named.
        shadowOf(chat).receiveResult(camera.intent, Activity.RESULT_OK, Intent())
        waitFor("the photo on the server") { on(room).any { it.kind == "IMAGE" } }
    }

    @Test fun recordsLocksCancelsAndSendsVoiceMessages() {
        grant(Manifest.permission.RECORD_AUDIO)
        val room = group()
        val (chat, model) = open(room)
        val mic = "Record voice message"
        // Held and let go: recorded and sent.
        chat.drag(mic, 0f, 0f) {
            // recordingSince is set while the finger is down, which proves the hold started a
            // recording.
            assertNotNull(model.ui.value.recordingSince)
            recorded(model)
        }
        waitFor("the first note") { on(room).count { it.kind == "VOICE" } == 1 }
        // A send that starts mid-hold ends the hold: the recording is dropped, not left running.
        waitFor("the send done") { !model.ui.value.sending }
        chat.drag(mic, 0f, 0f) {
            assertNotNull(model.ui.value.recordingSince)
            // Sending text mid-hold must end the hold; this is checked right after the finger is
            // lifted.
            model.sendText("meanwhile")
            idle()
        }
        assertEquals(null, model.ui.value.recordingSince)
        // The mic takes no hold while that text is on its way.
        waitFor("the text sent") { !model.ui.value.sending }
        // Slid left: thrown away.
        chat.drag(mic, -400f, 0f)
        assertEquals(null, model.ui.value.recordingSince)
        // Slid up: locked, recording on until the bar sends it.
        chat.drag(mic, 0f, -300f)
        assertTrue(chat.has("Recording"))
        recorded(model)
        // The rightmost clickable on the bar's row is taken as its send action.
        chat.clickablesBeside("Recording").last().tap()
        waitFor("the second note") { on(room).count { it.kind == "VOICE" } == 2 }
        assertFalse(chat.has("Recording"))
    }

    @Test fun playsAVoiceMessageWithItsWaveformAndProgress() {
        val room = group()
        // The note is 4096 bytes with a stated duration of 3000 ms.
        val note = runBlocking { bob.api.sendMedia(room, "VOICE", ByteArray(4096) { it.toByte() }, "audio/mp4", 3000) }
        val url = graph.api.mediaUrl(note.mediaId!!)
        // It takes a while to load, and a player used before that fails the test, as Android refuses it.
        ShadowMediaPlayer.addMediaInfo(
            DataSource.toDataSource(app, Uri.parse(url), graph.api.authHeaders()), ShadowMediaPlayer.MediaInfo(3000, 300),
        )
        // ASSERT makes any call on a player in the wrong state fail the test instead of being
        // ignored.
        ShadowMediaPlayer.setCreateListener { _, player -> player.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT) }
        val (chat, model) = open(room)
        // Tapped again while it loads: it still plays.
        chat.click("Voice message")
        chat.click("Voice message")
        waitFor("it to play") { model.player.state.value.playing }
        // 600 ms of looper time lets playback advance so the position rises above zero.
        idle(600)
        assertTrue(model.player.state.value.positionMs > 0)
        // The waveform is drawn from the note's own file.
        waitFor("the note's file") { File(app.cacheDir, "voice/${note.mediaId}").length() == 4096L }
    }

    @Test fun sendsWhereIAmAndOpensItOnAMap() {
        grant(Manifest.permission.ACCESS_FINE_LOCATION)
        val places = shadowOf(app.getSystemService(LocationManager::class.java))
        places.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // A fix stamped with the current time, from an enabled GPS provider, with permission
        // granted.
        places.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 52.52; longitude = 13.4; time = System.currentTimeMillis() })
        val room = group()
        val (chat, _) = open(room)
        chat.click("Attach")
        chat.click("Location")
        waitFor("the place on the server") { on(room).any { it.kind == "LOCATION" } }
        // The latitude must come back exactly as sent, so the delta is zero.
        assertEquals(52.52, on(room).last().lat!!, 0.0)
        waitFor("the place in the chat") { chat.has("Open in Maps") }
        chat.click("Open in Maps")
        // Open in Maps starts an intent with a geo: URI.
        assertEquals("geo", shadowOf(app).nextStartedActivity.data!!.scheme)
    }

    @Test fun deletesForEveryoneOrForMe() {
        val room = group()
        runBlocking { graph.api.sendText(room, "mine to go") }
        runBlocking { bob.api.sendText(room, "theirs stays") }
        val (chat, model) = open(room)
        chat.longClick("mine to go")
        chat.click("Delete")
        chat.click("Delete for everyone")
        waitFor("it gone for Bob") { on(room).none { it.text == "mine to go" } }
        // Bob's message can go for me only, and stays his.
        chat.longClick("theirs stays")
        chat.click("Delete")
        // For another user's message the dialog must not offer deleting for everyone.
        assertFalse(chat.has("Delete for everyone"))
        chat.click("Delete for me")
        waitFor("it gone for me") { !chat.has("theirs stays") }
        assertTrue(on(room).any { it.text == "theirs stays" })
        // Refused for everyone: the reason is shown and the list reloaded.
        runBlocking { bob.api.sendText(room, "not mine") }
        waitFor("Bob's next") { model.ui.value.messages.any { it.text == "not mine" } }
        // The model is called directly because the UI hides that option for other users' messages;
        // the server refuses, and the screen must report it.
        model.delete(setOf(model.ui.value.messages.first { it.text == "not mine" }.id), forEveryone = true)
        waitFor("the refusal") { ShadowToast.getTextOfLatestToast() == "You can't delete this message" }
        waitFor("the reload") { chat.has("not mine") }
    }

    @Test fun forwardsToAnotherRoom() {
        val target = group("Elsewhere ${System.nanoTime()}")
        // The target's title is read from the store so it can be clicked by name in the picker.
        val title = graph.store.rooms.value.first { it.id == target }.name!!
        val room = group()
        // Rooms with the newest messages come first in the picker.
        runBlocking { bob.api.sendText(target, "hi"); bob.api.sendText(room, "pass it on") }
        val (chat, _) = open(room)
        chat.longClick("pass it on")
        chat.click("Forward")
        chat.click(title)
        // The forwarded copy is marked as forwarded in its extras.
        waitFor("it there") { on(target).any { it.text == "pass it on" && it.extras?.forwarded == true } }
        waitFor("the note") { ShadowToast.getTextOfLatestToast() == "Message forwarded" }
    }

    @Test fun reactsAndSeesReactions() {
        val room = group()
        val message = runBlocking { bob.api.sendText(room, "react to me") }
        val (chat, _) = open(room)
        chat.longClick("react to me")
        // Picks a reaction from the long-press menu, and the peer must then see it under ann's id.
        chat.click("\uD83D\uDC4D")
        waitFor("Bob to see it") { on(room).last().reactions.any { it.emoji == "\uD83D\uDC4D" && it.id == me } }
        runBlocking { bob.api.toggleReaction(room, message.id, "\u2764\uFE0F") }
        // The peer's reaction shows together with its count of 1.
        waitFor("Bob's reaction") { chat.has("\u2764\uFE0F 1") }
    }

    @Test fun pinsAndUnpins() {
        val room = group()
        runBlocking { bob.api.sendText(room, "keep this") }
        val (chat, _) = open(room)
        chat.longClick("keep this")
        chat.click("Pin")
        waitFor("the pin") { chat.has("Pinned message") }
        chat.click("Unpin")
        waitFor("no pin") { !chat.has("Pinned message") }
    }

    @Test fun copiesAndSelects() {
        val room = group()
        runBlocking { bob.api.sendText(room, "first line"); bob.api.sendText(room, "second line") }
        val (chat, _) = open(room)
        val clipboard = app.getSystemService(ClipboardManager::class.java)!!
        chat.longClick("first line")
        chat.click("Copy")
        assertEquals("first line", clipboard.primaryClip!!.getItemAt(0).text)
        chat.longClick("first line")
        chat.click("Select")
        // While selecting, a tap on a message picks it; the bar copies the picked texts in order.
        chat.nodes().filter { SemanticsActions.OnClick in it.config && it.boundsInWindow.contains(chat.find("second line")!!.boundsInWindow.center) }
            .last().tap()
        waitFor("two picked") { chat.find("2", exact = true) != null }
        // On the counter's row, the second clickable from the left is taken as copy, and the texts
        // must come out joined by a newline, first line first.
        chat.clickablesBeside("2")[1].tap()
        assertEquals("first line\nsecond line", clipboard.primaryClip!!.getItemAt(0).text)
    }

    @Test fun ticksGoFromSentToRead() {
        val room = group()
        val (chat, _) = open(room)
        chat.type("tick tock")
        chat.click("Send")
        waitFor("sent") { chat.has("Sent") }
        // The peer fetches the room, and the next wait expects the tick to move to Delivered; the
        // fetched list itself is unused.
        on(room)
        waitFor("delivered") { chat.has("Delivered") }
        runBlocking { bob.api.markRead(room) }
        waitFor("read") { chat.has("Read") }
    }

    @Test fun showsTypingBothWays() {
        val room = group()
        val heard = mutableListOf<JsonObject>()
        bob.connect()
        // Frames are collected on a background dispatcher while the test thread reads the list, so
        // both sides lock it.
        val listening = CoroutineScope(Dispatchers.Default).launch { bob.socket.frames.collect { synchronized(heard) { heard += it } } }
        val (chat, _) = open(room)
        chat.type("hel")
        waitFor("Bob to hear Ann typing") { synchronized(heard) { heard.any { it["type"]?.jsonPrimitive?.content == "TYPING" } } }
        // A raw TYPING frame sent by the peer for this room.
        bob.socket.send(buildJsonObject { put("type", "TYPING"); put("roomId", room) })
        waitFor("Ann to see Bob typing") { chat.has("Bob Baker is typing") }
        listening.cancel()
        bob.socket.disconnect()
    }

    @Test fun makesVotesRetractsClosesAPollAndNamesItsVoters() {
        val room = group()
        val (chat, model) = open(room)
        chat.click("Attach")
        chat.click("Poll")
        // The second argument picks which text field to type into: the question, then the first
        // and second options.
        chat.type("Lunch?", 1)
        chat.type("Pizza", 2)
        chat.type("Soup", 3)
        chat.click("Anonymous voting")
        chat.click("Send")
        waitFor("the poll") { chat.has("Pizza") && model.ui.value.messages.any { it.poll != null } }
        fun poll() = model.ui.value.messages.first { it.poll != null }.poll!!
        // A vote's reply and its live frame come apart: let both land before the next step.
        fun landed(what: String, check: () -> Boolean) { waitFor(what, check = check); Thread.sleep(300); waitFor(what, check = check) }
        chat.click("Pizza")
        landed("my vote") { poll().mine == listOf(0) && poll().totalVoters == 1 }
        chat.click("Retract vote")
        landed("no vote") { poll().totalVoters == 0 }
        chat.click("Pizza")
        landed("my vote again") { poll().mine == listOf(0) && poll().totalVoters == 1 }
        // The peer votes for option index 1, and ann's own vote for index 0 must stay in place.
        runBlocking { bob.api.vote(room, model.ui.value.messages.first { it.poll != null }.id, listOf(1)) }
        waitFor("Bob's vote, mine kept") { poll().totalVoters == 2 && poll().mine == listOf(0) }
        chat.click("Close poll")
        waitFor("closed") { chat.has("Poll closed") }
        chat.click("Voters")
        waitFor("the voters") { chat.has("Bob Baker") }
    }

    @Test fun buzzesAndShakesOnABuzz() {
        // The dispatch room is already among the account's rooms, so it is looked up rather than
        // created.
        val dispatch = runBlocking { graph.api.rooms() }.first { it.kind == "DISPATCH" }.id
        val (chat, _) = open(dispatch)
        chat.click("Buzz")
        waitFor("my buzz") { chat.has("You sent a buzz") }
        chat.click("Buzz")
        // A second buzz right after the first is turned down with a toast.
        waitFor("too soon") { ShadowToast.getTextOfLatestToast() == "Wait a moment before buzzing again" }
        // The first chat is closed early, and opened is cleared, so only the direct chat is live
        // when the peer buzzes.
        close()
        val direct = runBlocking { bob.api.directRoom(me) }.id
        val (withBob, model) = open(direct)
        runBlocking { bob.api.buzz(direct) }
        waitFor("Bob's buzz") { withBob.has("Bob Baker buzzed you!") }
        // One buzz received sets shake to 1.
        assertEquals(1, model.ui.value.shake)
    }

    @Test fun sendsAndReceivesGifts() {
        val room = group()
        val (chat, model) = open(room)
        chat.click("Attach")
        chat.click("Gift")
        waitFor("the gifts") { chat.has("Rose") }
        chat.click("Rose")
        // show holds the gift being displayed, here the rose just sent.
        waitFor("the gift sent") { model.ui.value.show?.text == "rose" && chat.has("You sent a gift") }
        // The dialog's line, drawn over the chat's own.
        chat.nodes().last { "You sent a gift" in it.texts() }.let { generateSequence(it) { n -> n.parent } }
            .first { SemanticsActions.OnClick in it.config }.tap()
        // Tapping the gift line clears show.
        assertEquals(null, model.ui.value.show)
        runBlocking { bob.api.sendGift(room, "heart") }
        waitFor("Bob's gift shown") { model.ui.value.show?.text == "heart" && chat.has("You received a gift") }
    }

    @Test fun callsFromTheTopBar() {
        val direct = runBlocking { bob.api.directRoom(me) }.id
        val (chat, _) = open(direct)
        chat.click("Call")
        // The call button hands ChatScreen's callback exactly one target: the peer's id and name,
        // with both flags false.
        assertEquals(CallTarget.Courier(bob.me.id, "Bob Baker", false, false), placed.single())
    }
}

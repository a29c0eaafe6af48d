/*
 * Drives the servers part of MainActivity on a fixed 360 by 800 dp screen. Each test sets up what
 * it needs through Peer's API, then opens MainActivity as one user with open(), which keeps the
 * controller for close(), and clicks through the screens. Most then ask the server through the API
 * whether the change really happened, not only whether the screen shows it.
 */
package com.telnelix.courier.ui

import android.content.Intent
import android.net.Uri
import com.telnelix.courier.MainActivity
import com.telnelix.courier.Peer
import com.telnelix.courier.click
import com.telnelix.courier.has
import com.telnelix.courier.startMain
import com.telnelix.courier.type
import com.telnelix.courier.waitFor
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Servers from MainActivity, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class ServerScreenTest {
    private var main: org.robolectric.android.controller.ActivityController<MainActivity>? = null

    /**
     * The optional intent goes to startMain, so a test can open the app on a link.
     */
    private fun open(username: String, intent: Intent? = null): MainActivity = startMain(username, intent).also { main = it }.get()

    @After fun close() { main?.pause()?.stop()?.destroy() }

    @Test fun createsAServerAndAChannel() = open("ann").run {
        click("Servers")
        click("Add")
        type("Makers")
        click("Create", exact = true)
        waitFor("the new server") { has("Makers") && has("general") }
        click("New channel")
        type("plans")
        click("Create", exact = true)
        // Waiting for Cancel to vanish makes sure the channel dialog has closed, since its field
        // holding the typed name would also match plans.
        waitFor("the new channel") { !has("Cancel") && has("plans") }
        assertTrue(runBlocking { Peer("ann").api.servers() }.first { it.name == "Makers" }.channels.any { it.name == "plans" })
    }

    @Test fun joinsByAnInviteLinkFromASecondAccount() {
        val ann = Peer("ann").api
        val club = runBlocking { ann.createServer("Night Owls") }
        // Ann shares a web link; its page hands the app the remte://invite/<code> link.
        val page = OkHttpClient().newCall(Request.Builder().url(ann.inviteUrl(club.inviteCode)).build()).execute().body!!.string()
        val link = Regex("remte://invite/[^\"]+").find(page)!!.value
        open("bob", Intent(Intent.ACTION_VIEW, Uri.parse(link))).run {
            // The preview counts only the owner, and after Join the count must read 2.
            waitFor("the invite's preview") { has("Night Owls") && has("1 member") }
            click("Join", exact = true)
            waitFor("the joined server") { has("general") && has("2 members") }
        }
    }

    @Test fun theOwnerKicksAMember() {
        val ann = Peer("ann").api
        val cid = Peer("cid").api
        // cid joins before the app opens, so the members list already shows him.
        val guild = runBlocking { ann.createServer("Kickers").also { cid.joinInvite(it.inviteCode) } }
        open("ann").run {
            click("Servers")
            waitFor("the server") { has("Kickers") }
            click("Kickers")
            waitFor("the server screen") { has("Add bot") }
            click("Members", exact = true)
            waitFor("the members") { has("Cid Carter") }
            click("Cid Carter")
            click("Remove from server")
            waitFor("Cid gone from the members") { has("1 member") && !has("Cid Carter") }
        }
        // Asks as cid, so the kick must have reached the server, not only the list on screen.
        assertTrue(runBlocking { cid.servers() }.none { it.id == guild.id })
    }

    @Test fun theOwnerManagesRolesABotAndTheInviteThenDeletes() {
        val ann = Peer("ann").api
        val guild = runBlocking { ann.createServer("Keepers").also { Peer("cid").api.joinInvite(it.inviteCode) } }
        open("ann").run {
            click("Servers")
            click("Keepers")
            // The screen shows the current invite code, and New invite link must replace it.
            waitFor("the server screen") { has(guild.inviteCode) && has("2 members") }
            click("New invite link")
            waitFor("a new invite code") { !has(guild.inviteCode) }
            click("Add bot")
            type("@echobot")
            click("Add", exact = true)
            // The bot, added by its username, makes the third member.
            waitFor("the bot joined") { has("3 members") }
            click("Members", exact = true)
            waitFor("the members") { has("Cid Carter") && has("Echo") }
            click("Cid Carter")
            click("Make admin")
            waitFor("Cid an admin") { has("Admin") }
            click("Cid Carter")
            click("Make member")
            waitFor("Cid a member again") { !has("Admin") }
            click("Back")
            click("Delete server")
            click("Yes", exact = true)
            waitFor("back at the servers, without Keepers") { has("Servers") && !has("Keepers") }
        }
        // With the server deleted, its invite code must not let anyone join, and ann's own list
        // must have lost it.
        assertTrue(runCatching { runBlocking { Peer("bob").api.joinInvite(guild.inviteCode) } }.isFailure)
        assertTrue(runBlocking { ann.servers() }.none { it.id == guild.id })
    }

    @Test fun aMemberLeaves() {
        val ann = Peer("ann").api
        val guild = runBlocking { ann.createServer("Leavers").also { Peer("bob").api.joinInvite(it.inviteCode) } }
        open("bob").run {
            click("Servers")
            click("Leavers")
            waitFor("the server screen") { has("2 members") }
            click("Leave server")
            click("Yes", exact = true)
            waitFor("back at the servers, without Leavers") { has("Servers") && !has("Leavers") }
        }
        // Checked from the owner's side, by display name.
        assertTrue(runBlocking { ann.members(guild.id) }.none { it.displayName == "Bob Baker" })
    }
}

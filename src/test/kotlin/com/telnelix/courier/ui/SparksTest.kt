/*
 * Checks the daily check-in, level and badges that MainActivity shows, after bob has earned XP
 * from a gift sent through the API before the app starts. The numbers build on each other, so a
 * change to the gift or the check-in reward moves all of them.
 */
package com.telnelix.courier.ui

import com.telnelix.courier.MainActivity
import com.telnelix.courier.Peer
import com.telnelix.courier.click
import com.telnelix.courier.graph
import com.telnelix.courier.has
import com.telnelix.courier.startMain
import com.telnelix.courier.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

/** Sparks from MainActivity, against the server stand-in: the daily check-in, the level and the badges. */
@RunWith(RobolectricTestRunner::class)
class SparksTest {
    private var main: ActivityController<MainActivity>? = null

    @After fun close() { main?.pause()?.stop()?.destroy() }

    @Test fun checksInOnceAndShowsTheLevelAndBadges() {
        // Bob's rocket (50 of his 50 sparks) earns him 52 XP, level 2, and the "First gift" badge.
        val bob = Peer("bob").api
        runBlocking { bob.sendGift(bob.directRoom(Peer("ann").me.id).id, "rocket") }
        main = startMain("bob")
        // The activity's own graph is used, so the calls below reach the same rewards state the
        // screen shows.
        val graph = main!!.get().graph
        main!!.get().run {
            // Home checks in on its own: day 1 of the streak pays 5.
            waitFor("the check-in burst") { has("1-day streak!") && has("+5") }
            click("Account")
            waitFor("the wallet") { has("⚡ 5 sparks · Level 2") }
            click("⚡ 5 sparks")
            waitFor("the sparks screen") {
                // 57 XP is the 52 from the rocket plus the 5 from the check-in. The balance of 5
                // is that check-in alone, since the gift used all 50 of bob's sparks.
                has("Checked in today · 1-day streak · tomorrow +10") && has("57 / 150 XP") && has("BADGES 1/11")
            }
            // A second check-in the same day pays nothing, and the balance stays.
            assertEquals(0, runBlocking { graph.rewards.checkIn() }!!.reward)
            assertEquals(5, graph.rewards.wallet.value!!.sparks)
        }
    }
}

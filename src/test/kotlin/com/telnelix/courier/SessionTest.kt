/*
 * Signs in, drops the socket as a process death would, and builds a second graph from what was
 * stored. It then revokes the token through a separate client and checks that the graph signs out
 * and the stored session is erased.
 */
package com.telnelix.courier

import com.telnelix.courier.data.CourierApi
import com.telnelix.courier.data.SessionStore
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    @Test fun staysSignedInAcrossARestartUntilTheTokenIsRevokedElsewhere() {
        val app = RuntimeEnvironment.getApplication()
        val first = signIn("ann")
        waitFor("live socket") { first.socket.connected.value }
        first.socket.disconnect() // the process ends
        val token = first.sessions.session.value!!.token
        // The process starts again: the new graph finds the session and goes live with it.
        val graph = CourierGraph(app)
        assertTrue(graph.signedIn)
        waitFor("live socket") { graph.socket.connected.value }
        // The same token signed out elsewhere: the server closes its sockets with 4001.
        runBlocking { CourierApi(stand.baseUrl, OkHttpClient(), graph.json) { token }.logout() }
        waitFor("forced sign-out") { !graph.signedIn }
        // A fresh store reads from storage, so null shows the session was erased there, not just
        // dropped from memory.
        assertNull(SessionStore(app, graph.json).session.value)
    }
}

/*
 * Saves a session and a pending signup with one store and reads both back through a second. It
 * then clears them and checks that fresh stores find nothing, so the data lives in storage, not in
 * one instance.
 */
package com.telnelix.courier.data

import android.app.Application
import android.content.Context
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * A plain Application keeps CourierApplication and its graph out of this test.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SessionStoreTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private fun store() = SessionStore(context, Json)

    @Test fun keepsTheSessionAndThePendingSignupAcrossInstances() {
        val session = Session("tok", Courier("c1", "ann", "Ann"))
        store().apply { save(session); savePendingSignup("req1", "+15550100") }
        val again = store()
        assertEquals(session, again.session.value)
        assertEquals("req1" to "+15550100", again.pendingSignup())
        again.clear(); again.clearPendingSignup()
        assertNull(store().session.value)
        assertNull(store().pendingSignup())
    }
}

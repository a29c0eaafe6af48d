/*
 * Checks that Robolectric starts the manifest's CourierApplication, that its graph comes up signed
 * out, and that the API puts the socket token at the end of the chat path.
 */
package com.telnelix.courier

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CourierApplicationTest {
    @Test fun startsFromTheManifestAndBuildsItsGraph() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is CourierApplication)
        assertFalse(app.graph.signedIn)
        assertTrue(app.graph.api.socketUrl("t").endsWith("/ws/chat?token=t"))
    }
}

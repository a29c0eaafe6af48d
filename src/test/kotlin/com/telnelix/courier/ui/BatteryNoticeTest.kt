/*
 * Drives the account tab of the home screen to check the battery notice. The notice shows while
 * the app is not exempt from battery optimisation, and its button asks the system for the
 * exemption. Once the exemption is granted and the screen resumes, the notice is gone.
 */
package com.telnelix.courier.ui

import android.os.PowerManager
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.telnelix.courier.R
import com.telnelix.courier.click
import com.telnelix.courier.has
import com.telnelix.courier.idle
import com.telnelix.courier.signIn
import com.telnelix.courier.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BatteryNoticeTest {
    @Test fun theAccountTabAsksForTheBackgroundExemptionUntilItIsGranted() {
        val graph = signIn("cid")
        val me = graph.sessions.session.value!!.courier
        val screen = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        val activity = screen.get().apply {
            setContent { CourierTheme { HomeScreen(graph, me.id, me.displayName, me.username, {}, {}, {}) } }
        }
        idle()
        activity.click(activity.getString(R.string.tab_account), exact = true)
        val note = activity.getString(R.string.battery_note)
        waitFor("the battery notice") { activity.has(note) }
        activity.click(activity.getString(R.string.battery_allow), exact = true)
        // The button's intent is read back from the application shadow instead of being launched.
        val asked = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, asked.action)
        // The request names this app's own package as a package: URI.
        assertEquals("package:${activity.packageName}", asked.dataString)
        // The user allows it in the system's dialog and comes back.
        shadowOf(activity.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(activity.packageName, true)
        // Pausing and resuming the activity gives the screen its chance to re-check the exemption,
        // and idle(200) lets the resulting recomposition run.
        screen.pause().resume()
        idle(200)
        assertFalse(activity.has(note))
    }
}

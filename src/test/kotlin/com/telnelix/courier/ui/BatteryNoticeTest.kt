package com.telnelix.courier.ui

import android.os.PowerManager
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.telnelix.courier.R
import com.telnelix.courier.click
import com.telnelix.courier.has
import com.telnelix.courier.idle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BatteryNoticeTest {
    @Test fun asksForTheBackgroundExemptionUntilItIsGranted() {
        val screen = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        val activity = screen.get().apply { setContent { CourierTheme { BatteryNotice() } } }
        idle(200)
        val note = activity.getString(R.string.battery_note)
        assertTrue(activity.has(note))
        activity.click(activity.getString(R.string.battery_allow))
        val asked = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, asked.action)
        assertEquals("package:${activity.packageName}", asked.dataString)
        // The user allows it in the system's dialog and comes back.
        shadowOf(activity.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(activity.packageName, true)
        screen.pause().resume()
        idle(200)
        assertFalse(activity.has(note))
    }
}

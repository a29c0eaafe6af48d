/*
 * Launches MainActivity in Robolectric with native graphics and signs in through its UI when a
 * user is given. It then runs the main looper against real time, draws the decor view into a
 * bitmap and writes that bitmap out as a PNG.
 */
package com.telnelix.courier

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer

/**
 * Starts the app as its user sees it: MainActivity under the real CourierApplication, against the server at
 * `-Dcourier.api.url`; signs in on the login screen as `-Dlauncher.user` (password
 * `-Dlauncher.password`, else "courier") when one is named; lets it run `-Dlauncher.seconds` (20);
 * then saves the screen to a PNG (`-Dlauncher.png`, else target/courier-screen.png) and prints its
 * path. Not a test: its name keeps it out of the suite; the README runs it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class AppLauncher {
    @Test fun launch() {
        // Frames 16 ms apart, as idle() has them, from the start: the backdrop's drift never ends.
        ShadowChoreographer.setPostFrameCallbackDelay(16)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle(500)
        System.getProperty("launcher.user")?.let { user ->
            activity.click(activity.getString(R.string.login_with_username), exact = true)
            // Indexes count text fields in screen order, so the first takes the username and the
            // second the password.
            activity.type(user, 0)
            activity.type(System.getProperty("launcher.password", "courier"), 1)
            activity.click(activity.getString(R.string.login_action), exact = true)
        }
        val seconds = System.getProperty("launcher.seconds", "20").toLong()
        println("Courier runs against ${BuildConfig.COURIER_API_URL} for $seconds s")
        // With the default of 20 s, the end lies 20 000 ms of wall-clock time ahead.
        val end = System.currentTimeMillis() + 1000 * seconds
        // Each pass moves the looper's clock 32 ms and then sleeps 20 ms of real time. Frames keep
        // coming while network threads get time to answer.
        while (System.currentTimeMillis() < end) { idle(32); Thread.sleep(20) }
        val view = activity.window.decorView
        // The bitmap takes the decor view's measured size, so at w411dp and xhdpi's 2× density it
        // is 822 px wide.
        val screen = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(screen))
        val png = File(System.getProperty("launcher.png", "target/courier-screen.png")).absoluteFile
        png.outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved to $png")
    }
}

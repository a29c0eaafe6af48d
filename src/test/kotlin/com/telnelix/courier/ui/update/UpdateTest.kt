package com.telnelix.courier.ui.update

import com.telnelix.courier.BuildConfig
import com.telnelix.courier.stand
import com.telnelix.courier.update.InstallStatusReceiver
import com.telnelix.courier.waitFor
import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    @Test fun aNewerReleaseIsOfferedCheckedAndHandedToTheInstaller() {
        val app = RuntimeEnvironment.getApplication()
        val apk = Random.nextBytes(300_000)
        val code = BuildConfig.VERSION_CODE + 1
        stand.setRelease(apk, code, "1.8.0")
        val updates = UpdateViewModel(app)
        updates.onResume()
        waitFor("offer") { updates.state.value is UpdateState.Offer }
        val release = (updates.state.value as UpdateState.Offer).release
        assertEquals(code to "1.8.0", release.versionCode to release.versionName)

        // A download that isn't the release offered is refused.
        stand.setRelease(apk.copyOf().also { it[7] = (it[7] + 1).toByte() }, code, "1.8.0")
        updates.accept()
        waitFor("refused download") { updates.state.value == UpdateState.Failed(release, UpdateFailure.DOWNLOAD) }

        // Retry with the real one: installing first needs the user's leave, then goes to the installer.
        stand.setRelease(apk, code, "1.8.0")
        updates.accept()
        waitFor("permission asked") { updates.state.value is UpdateState.NeedsPermission }
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        updates.onResume()
        waitFor("handed to the installer") {
            shadowOf(app).broadcastIntents.any { it.component?.className == InstallStatusReceiver::class.java.name }
        }
    }
}

/*
 * Walks UpdateViewModel through one release: the test server offers it, a download whose bytes
 * differ is refused, and a retry first asks for install permission. Once that is granted, the
 * package reaches the installer. The view model is driven only by onResume() and accept(), and
 * each step waits for its state.
 */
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
        // The version installed counts, not the one built in: an install one behind is offered this build's.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).longVersionCode = BuildConfig.VERSION_CODE - 1L
        val code = BuildConfig.VERSION_CODE
        stand.setRelease(apk, code, BuildConfig.VERSION_NAME)
        val updates = UpdateViewModel(app)
        updates.onResume()
        waitFor("offer") { updates.state.value is UpdateState.Offer }
        val release = (updates.state.value as UpdateState.Offer).release
        assertEquals(code to BuildConfig.VERSION_NAME, release.versionCode to release.versionName)

        // A download that isn't the release offered is refused.
        stand.setRelease(apk.copyOf().also { it[7] = (it[7] + 1).toByte() }, code, BuildConfig.VERSION_NAME)
        updates.accept()
        waitFor("refused download") { updates.state.value == UpdateState.Failed(release, UpdateFailure.DOWNLOAD) }

        // Retry with the real one: installing first needs the user's leave, then goes to the installer.
        stand.setRelease(apk, code, BuildConfig.VERSION_NAME)
        updates.accept()
        waitFor("permission asked") { updates.state.value is UpdateState.NeedsPermission }
        // Install requests become allowed, and the next onResume() picks that up and carries on to
        // the installer.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        updates.onResume()
        // The installer step counts as reached once a broadcast aimed at InstallStatusReceiver has
        // been sent.
        waitFor("handed to the installer") {
            shadowOf(app).broadcastIntents.any { it.component?.className == InstallStatusReceiver::class.java.name }
        }
    }
}

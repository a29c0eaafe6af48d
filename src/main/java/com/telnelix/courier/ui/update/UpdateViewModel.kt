package com.telnelix.courier.ui.update

import android.app.Application
import android.content.ActivityNotFoundException
import android.os.SystemClock
import androidx.core.content.pm.PackageInfoCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.telnelix.courier.BuildConfig
import com.telnelix.courier.update.AppRelease
import com.telnelix.courier.update.AppUpdater
import com.telnelix.courier.update.InstallOutcome
import com.telnelix.courier.update.InstallOutcomes
import com.telnelix.courier.update.shouldOffer
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Owns the app update prompt, app-wide (see [UpdateState]).
 *
 * [onResume] re-checks for a newer version, throttled by [CHECK_EVERY_MS]; [accept]
 * downloads and installs; [later] dismisses the offer for this version process-wide.
 */
class UpdateViewModel(application: Application) : AndroidViewModel(application) {

    private val updater = AppUpdater(application, BuildConfig.COURIER_API_URL)

    private val _state = MutableStateFlow<UpdateState>(UpdateState.Hidden)
    val state: StateFlow<UpdateState> = _state.asStateFlow()

    // Version code the user has waved off. Process-lifetime only.
    private var dismissedVersion: Int? = null
    private var lastCheckAt = 0L

    init {
        viewModelScope.launch {
            InstallOutcomes.flow.collect { outcome ->
                // An outcome only matters while a prompt for some release is showing.
                val release = releaseOf(_state.value) ?: return@collect
                // Only Cancelled is told apart; every other outcome is shown as an INSTALL
                // failure.
                val failure = if (outcome is InstallOutcome.Cancelled) {
                    UpdateFailure.CANCELLED
                } else {
                    UpdateFailure.INSTALL
                }
                _state.value = UpdateState.Failed(release, failure)
            }
        }
    }

    fun onResume() {
        when (val current = _state.value) {
            is UpdateState.NeedsPermission -> {
                // Returning from the permission screen: install once allowed.
                if (updater.canInstall()) install(current.release, current.apk)
                // Returns even when installing is still not allowed, keeping the NeedsPermission
                // prompt and skipping the update check.
                return
            }
            UpdateState.Hidden -> Unit
            else -> return // Never re-check over a prompt the user is mid-way through.
        }

        val now = SystemClock.elapsedRealtime()
        // A lastCheckAt of 0 means no check has run, so the first resume always checks. Later
        // resumes wait 1,800,000 ms (30 min) of elapsedRealtime, which is monotonic and unaffected
        // by wall-clock changes.
        if (lastCheckAt != 0L && now - lastCheckAt < CHECK_EVERY_MS) return
        lastCheckAt = now

        viewModelScope.launch {
            try {
                val release = updater.latest()
                // The version installed now, as the package manager has it.
                val app = getApplication<Application>()
                val installed = PackageInfoCompat.getLongVersionCode(
                    app.packageManager.getPackageInfo(app.packageName, 0),
                ).toInt()
                // Re-read: the user may have hit Update while this was in flight.
                if (_state.value == UpdateState.Hidden &&
                    shouldOffer(release, installed, dismissedVersion)
                ) {
                    _state.value = UpdateState.Offer(release)
                }
            } catch (e: CancellationException) {
                // Rethrown so cancelling viewModelScope ends the coroutine rather than being
                // treated as a failed check.
                throw e
            } catch (_: Exception) {
                // Let the next resume try again instead of waiting for the throttle.
                lastCheckAt = 0L
            }
        }
    }

    fun accept() {
        val release = releaseOf(_state.value) ?: return
        _state.value = UpdateState.Downloading(release, 0f)

        viewModelScope.launch {
            val apk = try {
                updater.download(release) { fraction ->
                    _state.value = UpdateState.Downloading(release, fraction)
                }
            } catch (e: CancellationException) {
                // Rethrown so cancellation is not reported to the user as a DOWNLOAD failure.
                throw e
            } catch (_: Exception) {
                _state.value = UpdateState.Failed(release, UpdateFailure.DOWNLOAD)
                // Without an APK there is nothing to install, so the flow stops at Failed.
                return@launch
            }
            // Re-read: the permission may have changed mid-download.
            if (updater.canInstall()) {
                install(release, apk)
            } else {
                _state.value = UpdateState.NeedsPermission(release, apk)
            }
        }
    }

    /** Best effort: if even the Settings screen cannot launch, just install
     *  rather than dead-end. */
    fun openInstallPermission() {
        try {
            getApplication<Application>().startActivity(updater.installPermissionIntent())
        } catch (_: ActivityNotFoundException) {
            (_state.value as? UpdateState.NeedsPermission)?.let { install(it.release, it.apk) }
        }
    }

    fun later() {
        // From Hidden this stores null and clears any earlier dismissal.
        dismissedVersion = releaseOf(_state.value)?.versionCode
        _state.value = UpdateState.Hidden
    }

    private fun install(release: AppRelease, apk: File) {
        // Set before launching, so onResume sees a non-Hidden state and skips re-checking during
        // the install.
        _state.value = UpdateState.Installing(release)
        viewModelScope.launch {
            try {
                updater.install(apk)
            } catch (e: CancellationException) {
                // Rethrown so cancellation is not reported as an INSTALL failure.
                throw e
            } catch (_: Exception) {
                _state.value = UpdateState.Failed(release, UpdateFailure.INSTALL)
            }
        }
    }

    /**
     * Exhaustive over UpdateState, so adding a state forces a decision here about whether it
     * carries a release.
     */
    private fun releaseOf(state: UpdateState): AppRelease? = when (state) {
        UpdateState.Hidden -> null
        is UpdateState.Offer -> state.release
        is UpdateState.Downloading -> state.release
        is UpdateState.NeedsPermission -> state.release
        is UpdateState.Installing -> state.release
        is UpdateState.Failed -> state.release
    }

    private companion object {
        /** Minimum time between update checks once foregrounded. */
        const val CHECK_EVERY_MS = 30 * 60 * 1000L
    }
}

package com.telnelix.courier.ui.update

import com.telnelix.courier.update.AppRelease
import java.io.File

/** Where the update presentation stands. */
sealed interface UpdateState {
    /** Nothing to tell the user about. */
    data object Hidden : UpdateState

    /** A newer release exists. */
    data class Offer(val release: AppRelease) : UpdateState

    /** The APK is downloaded, but installing it needs the user's permission. */
    data class NeedsPermission(val release: AppRelease, val apk: File) : UpdateState

    /** The APK has been handed to the installer. */
    data class Installing(val release: AppRelease) : UpdateState

    /**
     * Like every non-hidden state, this keeps its release, so progress is tied to one version.
     */
    data class Downloading(val release: AppRelease, val progress: Float) : UpdateState
    /**
     * The release stays with the reason, naming which update failed.
     */
    data class Failed(val release: AppRelease, val reason: UpdateFailure) : UpdateState
}

/*
 * Shows a single modal dialog that reflects where an app update stands: offered, downloading,
 * waiting for install permission, installing, or failed. `UpdateDialog` picks the title, buttons
 * and dismiss rules from the current `UpdateState`, and `Body` picks the explanatory text and
 * progress bar. The caller owns the state and moves it along through the accept, later and
 * open-permission callbacks. Release data for the title comes from `releaseOf`, and the offer text
 * gets its size from `megabytes`.
 */
package com.telnelix.courier.ui.update

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.telnelix.courier.R
import com.telnelix.courier.update.AppRelease

/**
 * The one update dialog, driven by [UpdateState]. While a download or install runs there is no
 * dismiss button and the dialog cannot be dismissed.
 */
@Composable
fun UpdateDialog(
    state: UpdateState,
    onAccept: () -> Unit,
    onLater: () -> Unit,
    onOpenPermission: () -> Unit,
) {
    // Hidden returns before `AlertDialog` is called, so no dialog window is created at all.
    if (state == UpdateState.Hidden) return

    // The busy flag controls three things together: the dismiss request, the Later button and
    // back-press dismissal.
    val busy = state is UpdateState.Downloading || state is UpdateState.Installing

    // The title falls back to an empty version name when `releaseOf` gives null, which only Hidden
    // does, and Hidden has already returned.
    AlertDialog(
        onDismissRequest = { if (!busy) onLater() },
        title = {
            Text(
                if (state is UpdateState.Failed) stringResource(R.string.update_failed_title)
                else stringResource(R.string.update_title, releaseOf(state)?.versionName.orEmpty()),
            )
        },
        text = { Body(state) },
        confirmButton = {
            when (state) {
                is UpdateState.Offer -> Button(onClick = onAccept) {
                    Text(stringResource(R.string.update_now))
                }
                is UpdateState.NeedsPermission -> Button(onClick = onOpenPermission) {
                    Text(stringResource(R.string.update_allow))
                }
                is UpdateState.Failed -> Button(onClick = onAccept) {
                    // Retry calls the same `onAccept` as the offer, so accepting must also work
                    // when starting from a Failed state.
                    Text(stringResource(R.string.update_retry))
                }
                else -> Unit
            }
        },
        dismissButton = {
            if (!busy) TextButton(onClick = onLater) {
                Text(stringResource(R.string.update_later))
            }
        },
        // No scrim-tap dismissal; back press dismisses only while nothing is running.
        properties = DialogProperties(
            dismissOnBackPress = !busy,
            dismissOnClickOutside = false,
        ),
    )
}

@Composable
private fun Body(state: UpdateState) {
    // The muted colour is used for every explanatory line, and the release notes stand out against
    // it.
    val muted = MaterialTheme.colorScheme.onSurfaceVariant

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        when (state) {
            is UpdateState.Offer -> {
                Text(
                    stringResource(R.string.update_body, megabytes(state.release)),
                    color = muted,
                )
                // Blank or whitespace-only notes add no `Text`, so no empty 12dp gap appears under
                // the size line.
                if (state.release.notes.isNotBlank()) {
                    Text(state.release.notes, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.SemiBold)
                }
            }
            is UpdateState.Downloading -> {
                Text(stringResource(R.string.update_downloading), color = muted)
                // This bar is determinate and reads `state.progress` in a lambda, which is
                // expected to be between 0 and 1.
                LinearProgressIndicator(
                    progress = { state.progress },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            is UpdateState.NeedsPermission ->
                Text(stringResource(R.string.update_permission), color = muted)
            is UpdateState.Installing -> {
                Text(stringResource(R.string.update_installing), color = muted)
                // The install bar has no progress value, so it is indeterminate.
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }
            is UpdateState.Failed -> Text(
                stringResource(
                    when (state.reason) {
                        // This `when` is an expression with no else branch, so a new
                        // `UpdateFailure` value will not compile until it is given a string here.
                        UpdateFailure.DOWNLOAD -> R.string.update_failed_download
                        UpdateFailure.INSTALL -> R.string.update_failed_install
                        UpdateFailure.CANCELLED -> R.string.update_failed_cancelled
                    },
                ),
                color = muted,
            )
            // This arm only keeps the `when` exhaustive, because `UpdateDialog` never renders
            // Hidden.
            UpdateState.Hidden -> Unit
        }
    }
}

/**
 * Every visible state carries a release, and having no else branch means a new state must be
 * mapped here.
 */
private fun releaseOf(state: UpdateState): AppRelease? = when (state) {
    UpdateState.Hidden -> null
    is UpdateState.Offer -> state.release
    is UpdateState.Downloading -> state.release
    is UpdateState.NeedsPermission -> state.release
    is UpdateState.Installing -> state.release
    is UpdateState.Failed -> state.release
}

/** Release size in binary megabytes (1 MB = 1,048,576 bytes), one decimal place. */
private fun megabytes(release: AppRelease): String =
    "%.1f".format(release.size / BYTES_PER_MB)

/**
 * This is a Float, so the division keeps fractions: 5,000,000 bytes gives 4.768…, shown as "4.8".
 * `format` uses the default locale, so the decimal separator may be a comma.
 */
private const val BYTES_PER_MB = 1_048_576f

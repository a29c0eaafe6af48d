/*
 * Holds the login screen's state in one LoginUi flow and runs the password sign-in, the phone
 * signup, and a loop that checks a pending signup until it resolves. Each action replaces the
 * whole LoginUi, so setting busy also drops any earlier error or waiting phone. A successful
 * signup stores its request token and phone in graph.sessions, and the polling loop rereads that
 * record on every pass, so clearing it ends the loop. A pending signup found at construction
 * restarts polling.
 */
package com.telnelix.courier.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.telnelix.courier.CourierGraph
import com.telnelix.courier.R
import com.telnelix.courier.data.ApiException
import com.telnelix.courier.data.LoginResult

import java.io.IOException

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** What the login screen shows: the waiting view for [waitingPhone], a busy action, an error text. */
data class LoginUi(val waitingPhone: String? = null, val busy: Boolean = false, val errorRes: Int? = null)

/** Drives the sign-in and signup screen, including the poll that waits for a pending signup
 * to be approved. */
class LoginViewModel(private val graph: CourierGraph) : ViewModel() {

    /**
     * The second component of the stored pending signup is the phone saved by signUp.
     */
    private val current = MutableStateFlow(
        LoginUi(waitingPhone = graph.sessions.pendingSignup()?.second),
    )
    val ui: StateFlow<LoginUi> = current.asStateFlow()

    /**
     * Holds at most one polling loop; startPolling and cancelSignup cancel it before replacing or
     * clearing it.
     */
    private var polling: Job? = null

    init {
        // Resume polling for a signup that is still pending.
        if (current.value.waitingPhone != null) startPolling()
    }

    fun signIn(username: String, password: String) {
        // Drops repeated taps while a request is in flight.
        if (current.value.busy) return
        // The username must have non-space text, but the password is only checked for being empty,
        // so a password of spaces passes.
        if (username.isBlank() || password.isEmpty()) {
            current.value = LoginUi(errorRes = R.string.login_missing)
            return
        }
        current.value = LoginUi(busy = true)
        viewModelScope.launch {
            // Only the username is trimmed; the password is sent as typed.
            runCatching { graph.api.login(username.trim(), password) }
                .onSuccess {
                    graph.signIn(it)
                    current.value = LoginUi()
                }
                .onFailure { current.value = LoginUi(errorRes = errorFor(it)) }
        }
    }

    fun signUp(phone: String, name: String) {
        if (current.value.busy) return
        if (phone.isBlank() || name.isBlank()) {
            current.value = LoginUi(errorRes = R.string.signup_missing)
            return
        }
        current.value = LoginUi(busy = true)
        viewModelScope.launch {
            runCatching { graph.api.signup(phone.trim(), name.trim()) }
                .onSuccess {
                    // Saved before polling starts because the loop reads the token from sessions,
                    // not from this result.
                    graph.sessions.savePendingSignup(it.requestToken, phone.trim())
                    current.value = LoginUi(waitingPhone = phone.trim())
                    startPolling()
                }
                .onFailure {
                    // The two signup-specific codes are checked first; any other failure gets the
                    // shared mapping in errorFor.
                    val res = when {
                        it is ApiException && it.code == "COURIER_DISABLED" -> R.string.signup_blocked
                        it is ApiException && it.code == "PHONE_INVALID" -> R.string.signup_phone_invalid
                        else -> errorFor(it)
                    }
                    current.value = LoginUi(errorRes = res)
                }
        }
    }

    /** Abandons a pending signup and stops polling for it. */
    fun cancelSignup() {
        // Cancel comes before clearing so the loop cannot act on the record between the two steps.
        polling?.cancel()
        graph.sessions.clearPendingSignup()
        current.value = LoginUi()
    }

    /** Polls the pending signup until it is approved, rejected, or expired. */
    private fun startPolling() {
        // Cancelling first keeps a second call from running two loops side by side.
        polling?.cancel()
        polling = viewModelScope.launch {
            while (true) {
                // Ends the loop quietly once the pending record has been cleared elsewhere.
                val (requestToken) = graph.sessions.pendingSignup() ?: return@launch
                val result = runCatching { graph.api.signupStatus(requestToken) }
                val status = result.getOrNull()
                when {
                    // Approval signs in only when both token and courier are present; otherwise
                    // the next branch treats it as a rejection.
                    status?.status == "APPROVED" && status.token != null && status.courier != null -> {
                        graph.sessions.clearPendingSignup()
                        graph.signIn(
                            LoginResult(status.token, status.courier),
                        )
                        current.value = LoginUi()
                        return@launch
                    }
                    status?.status == "APPROVED" || status?.status == "REJECTED" -> {
                        // Approved without credentials, or rejected: both end the signup.
                        graph.sessions.clearPendingSignup()
                        current.value = LoginUi(errorRes = R.string.signup_rejected)
                        return@launch
                    }
                    status == null -> {
                        // A failed call leaves status null; only an ApiException with status 404
                        // ends the wait as expired, and any other failure retries after the delay.
                        val gone = result.exceptionOrNull() as? ApiException
                        if (gone != null && gone.status == 404) {
                            graph.sessions.clearPendingSignup()
                            current.value = LoginUi(errorRes = R.string.signup_expired)
                            return@launch
                        }
                    }
                    // Still pending, or the call failed: keep waiting.
                    else -> Unit
                }
                // With POLL_MS at 4,000, a signup is checked about every four seconds.
                delay(POLL_MS)
            }
        }
    }

    private fun errorFor(error: Throwable): Int = when {
        // 429 must be tested before the 400..499 range, which also contains it; for example 401
        // gives login_wrong and 500 gives login_failed.
        error is ApiException && error.status == 429 -> R.string.login_too_many
        error is ApiException && error.status in 400..499 -> R.string.login_wrong
        error is ApiException -> R.string.login_failed
        // An I/O failure is a connection problem, not a credentials problem.
        error is IOException -> R.string.offline
        else -> R.string.login_failed
    }

    private companion object {
        /** Delay between signup status checks. */
        const val POLL_MS = 4_000L
    }
}

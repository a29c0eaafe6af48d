/*
 * Hands the installer's Cancelled and Failed outcomes from the status receiver to collectors of
 * flow. There is no replay, so an outcome emitted while nobody collects is lost.
 */
package com.telnelix.courier.update

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/** How an install that didn't replace the app ended. A success replaces the running app, so none is told. */
sealed interface InstallOutcome {
    /** The user backed out of the installer. */
    data object Cancelled : InstallOutcome

    data class Failed(val message: String?) : InstallOutcome
}

/** The installer's outcomes, from [InstallStatusReceiver] to whoever shows the update. */
object InstallOutcomes {
    private val outcomes = MutableSharedFlow<InstallOutcome>(extraBufferCapacity = 4)
    val flow: SharedFlow<InstallOutcome> = outcomes.asSharedFlow()

    fun emit(outcome: InstallOutcome) {
        // Never suspends, so a receiver can call it; when the buffer is full, this outcome is
        // dropped.
        outcomes.tryEmit(outcome)
    }
}

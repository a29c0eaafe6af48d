/*
 * Cleanup handle for a Compose DisposableEffect: on dispose it detaches the lifecycle observer,
 * then tells the view model the screen is no longer shown.
 */
package com.telnelix.courier.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class PresenceDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val model: ChatViewModel
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
        model.onScreen(false)
    }
}

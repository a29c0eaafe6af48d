package com.telnelix.courier.ui

import android.webkit.WebView
import androidx.compose.runtime.DisposableEffectResult

// Small holder so a WebView created in a composable gets a matching destroy() at teardown.
class WebViewDisposable(private val webView: WebView) : DisposableEffectResult {
    /**
     * The WebView is destroyed once, when the effect leaves composition.
     */
    override fun dispose() { webView.destroy() }
}

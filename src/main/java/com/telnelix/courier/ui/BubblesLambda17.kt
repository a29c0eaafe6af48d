package com.telnelix.courier.ui

import androidx.compose.runtime.Composer
import coil.ImageLoader
import com.telnelix.courier.data.Message
import com.telnelix.courier.data.Tick

/**
 * Holds everything one bubble needs so it can be drawn again later as a Composer callback.
 */
@Suppress("FunctionName", "ktlint")
internal class BubblesLambda17(
  private val message: Message,
  private val supportsText: Boolean,
  private val author: Author,
  private val tick: Tick,
  private val hasTicks: Boolean,
  private val text: String,
  private val playback: Playback,
  private val loader: ImageLoader,
  private val onToggleVoicePlayback: (String) -> Unit,
  private val onSkipBack: () -> Unit,
  private val onSkipForward: (String) -> Unit,
  private val onReact: (String, String?) -> Unit,
  private val onRetry: () -> Unit,
  private val actions: BotActions?,
  private val onOpenUrl: () -> Unit,
  private val onSubscribe: () -> Unit,
  private val onToggleNative: (Boolean) -> Unit,
  private val onToggleDone: () -> Unit,
  private val changed: Int,
  private val changed1: Int,
) : Function2<Composer, Int, Unit> {
  override fun invoke(p1: Composer, p2: Int) {
    // The captured values and the changed and changed1 flags are fixed at construction. Only the
    // Composer and p2 vary per call.
    bubblesLambda17(message, supportsText, author, tick, hasTicks, text, playback, loader, onToggleVoicePlayback,
        onSkipBack, onSkipForward, onReact, onRetry, actions, onOpenUrl, onSubscribe, onToggleNative,
        onToggleDone, changed, changed1,
    p1,
    p2,
    )
  }
}

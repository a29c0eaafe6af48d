package com.telnelix.courier.ui

import androidx.compose.runtime.Composer
import coil.ImageLoader
import com.telnelix.courier.data.Message
import com.telnelix.courier.data.Tick

/**
 * Stores one bubble's inputs, afterOwn included, so they can be handed to bubblesLambda4 whenever
 * the Composer calls back.
 */
@Suppress("FunctionName", "ktlint")
internal class BubblesLambda4(
  private val message: Message,
  private val afterOwn: Boolean,
  private val tick: Tick,
  private val text: String,
  private val playback: Playback,
  private val loader: ImageLoader,
  private val onToggleVoicePlayback: (String) -> Unit,
  private val onSkipBack: () -> Unit,
  private val onSkipForward: (String) -> Unit,
  private val onReact: (String, String?) -> Unit,
  private val onRetry: () -> Unit,
  private val actions: BotActions?,
  private val changed: Int,
  private val changed1: Int,
) : Function2<Composer, Int, Unit> {
  override fun invoke(p1: Composer, p2: Int) {
    // Arguments go in constructor order. The Composer and p2 from this call are appended last.
    bubblesLambda4(message, afterOwn, tick, text, playback, loader, onToggleVoicePlayback, onSkipBack,
        onSkipForward, onReact, onRetry, actions, changed, changed1,
    p1, p2)
  }
}

package com.telnelix.courier.ui

import androidx.compose.runtime.Composer
import com.telnelix.courier.data.Message

/**
 * Captures a bubble's message, text and actions so bubblesLambda18 can run later with a Composer.
 */
@Suppress("FunctionName", "ktlint")
internal class BubblesLambda18(
  private val message: Message,
  private val text: String,
  private val onOpenImage: (String) -> Unit,
  private val onToggleVoicePlayback: () -> Unit,
  private val onSkipBack: () -> Unit,
  private val onSkipForward: () -> Unit,
  private val onCopy: () -> Unit,
  private val onReply: () -> Unit,
  private val onForward: () -> Unit,
  private val label: String,
  private val onDelete: () -> Unit,
  private val changed: Int,
  private val changed1: Int,
  private val changed2: Int,
) : Function2<Composer, Int, Unit> {
  override fun invoke(p1: Composer, p2: Int) {
    // The three captured change flags are passed through unaltered, followed by this call's
    // Composer and p2.
    bubblesLambda18(message, text, onOpenImage, onToggleVoicePlayback,
        onSkipBack, onSkipForward, onCopy, onReply, onForward, label, onDelete, changed,
        changed1, changed2,
    p1, p2)
  }
}

package com.telnelix.courier.ui

/**
 * Binds the callback and both values, giving a no-argument action.
 */
@Suppress("FunctionName", "ktlint")
internal class BubblesLambda9(
  private val onToggleVoicePlayback: (Double, Double) -> Unit,
  private val id: Double,
  private val url: Double,
) : Function0<Unit> {
  override fun invoke() {
    bubblesLambda9(onToggleVoicePlayback, id, url)
  }
}

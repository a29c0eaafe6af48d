/*
 * Suspending block that writes the result of isExempt for the stored context into a Compose state
 * holder.
 */
package com.telnelix.courier.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class BatteryNoticeExemptCheck(
    private val context: Context,
    private val exempt: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {
  /**
   * The scope argument is not used.
   */
  override suspend fun invoke(scope: CoroutineScope) {
    // Composables reading this state pick up the new value.
    exempt.value = isExempt(context)
  }
}

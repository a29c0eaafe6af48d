package com.telnelix.courier.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/**
 * Awaits a press and fires [onStartVoice], then tracks the finger. When the finger is
 * released, [onFinishVoice] is called with `true`. Sliding left past [cancelAt] calls it
 * with `false`. Sliding up past [lockAt] sets [locked] instead and skips [onFinishVoice].
 * [emojis] is set false and [slide] reset when the press starts, and [slide] is reset
 * again when the gesture ends.
 */
suspend fun AwaitPointerEventScope.awaitVoiceGesture(
    onStartVoice: () -> Unit,
    cancelAt: Float,
    lockAt: Float,
    onFinishVoice: (Boolean) -> Unit,
    emojis: MutableState<Boolean>,
    slide: MutableFloatState,
    locked: MutableState<Boolean>
) {
    val down = awaitFirstDown()
    emojis.value = false
    slide.floatValue = 0f
    onStartVoice()
    var sent = true
    var change = awaitPointerEvent()
    while (true) {
        val finger = change.changes.firstOrNull { it.id == down.id }
        // A lifted or vanished finger ends the loop with sent still true, so release sends.
        if (finger == null || !finger.pressed) break
        finger.consume()
        val drag = finger.position - down.position
        // Only leftward drag counts: drag.x of -30 gives -30, of +20 gives 0.
        slide.floatValue = drag.x.coerceAtMost(0f)
        // Cancel is tested before lock, so crossing both in one event cancels.
        if (-slide.floatValue > cancelAt) {
            sent = false
            break
        }
        // Screen y grows downward, so upward drag is negative y.
        if (-drag.y > lockAt) {
            slide.floatValue = 0f
            locked.value = true
            return
        }
        change = awaitPointerEvent()
    }
    slide.floatValue = 0f
    onFinishVoice(sent)
}

package com.telnelix.courier.ui

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/** Coming back up after being down: catch up on what was missed. */
internal class WasUpCollector(
    private val wasUp: Ref.BooleanRef,
    private val viewModel: ChatViewModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Only a step from down to up catches up.
        if (value && !wasUp.element) viewModel.catchUp()
        // Stored after the check, so the check sees the previous value.
        wasUp.element = value
    }
}

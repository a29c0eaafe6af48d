package com.telnelix.courier.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import com.telnelix.courier.data.Typist
import kotlinx.coroutines.CoroutineScope

private class ChatScreenLambda16(
    private val list: List<Any?>,
    private val scope: CoroutineScope,
    private val index: Int,
    private val list1: List<Any?>,
    private val state: LazyListState,
    private val typist: Typist,
    private val state1: MutableState<Any?>
) : () -> Any? {
    /**
     * Forwards every captured value unchanged to chatScreenTap and returns whatever that call
     * returns.
     */
    override fun invoke(): Any? = chatScreenTap(list, scope, index, list1, state, typist, state1)
}

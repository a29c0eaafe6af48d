/*
 * Filters a Boolean flow, re-emitting each true value and dropping every false.
 */
package com.telnelix.courier.live

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/** Emits only `true` values. */
private fun Flow<Boolean>.trueOnly(): Flow<Boolean> =
    flow {
        this@trueOnly.collect { if (it) emit(it) }
    }

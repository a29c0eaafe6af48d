package com.telnelix.courier.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.telnelix.courier.R
import com.telnelix.courier.call.CallTarget

// Content of the invite picker's dispatch row.
internal fun CallOverlayInvitePickerItem(
    onPick: (CallTarget) -> Unit,
): @Composable LazyItemScope.() -> Unit = {
    PickRow(
        stringResource(R.string.dispatch),
        true,
        true,
        true,
        true,
        remember(onPick) { { onPick(CallTarget.Dispatch) } },
    )
}

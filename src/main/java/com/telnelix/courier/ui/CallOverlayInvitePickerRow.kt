package com.telnelix.courier.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.telnelix.courier.call.CallTarget
import com.telnelix.courier.data.Contact

// Content of one contact row in the invite picker, looked up by index.
internal fun CallOverlayInvitePickerRow(
    items: List<Contact>,
    onPick: (CallTarget) -> Unit,
    onlineIds: State<Set<String>>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val contact = items[index]
    PickRow(
        contact.displayName,
        contact.verified,
        contact.support,
        onlineIds.value.contains(contact.id),
        onClick = remember(onPick, contact) {
            { onPick(CallTarget.Courier(contact.id, contact.displayName, contact.verified, contact.support)) }
        },
    )
}

/*
 * Orders contacts so that those whose id is in the current online set come first.
 */
package com.telnelix.courier.ui

import androidx.compose.runtime.State
import com.telnelix.courier.data.Contact

// Sorts online contacts first.
internal class CallOverlayOnlineComparator(
    private val onlineIds: State<Set<String>>,
) : Comparator<Contact> {
    /**
     * The arguments are swapped, so online (true) sorts before offline; two contacts with the same
     * status compare as 0.
     */
    override fun compare(
        left: Contact,
        right: Contact,
    ): Int =
        compareValues(
            onlineIds.value.contains(right.id),
            onlineIds.value.contains(left.id),
        )
}

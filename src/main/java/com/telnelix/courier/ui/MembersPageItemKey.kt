/*
 * Turns a per-member key function into an index-based lookup over the given member list.
 */
package com.telnelix.courier.ui

import com.telnelix.courier.data.ServerMember

internal class MembersPageItemKey(
    private val key: (ServerMember) -> Any,
    private val list: List<ServerMember>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(list[index])
}

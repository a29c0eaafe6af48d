/*
 * Adapts a per-member content-type function to an index-based lookup into the given list.
 */
package com.telnelix.courier.ui

import com.telnelix.courier.data.ServerMember

internal class MembersPageItemContentType(
    private val contentType: (ServerMember) -> Any?,
    private val list: List<ServerMember>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(list[index])
}

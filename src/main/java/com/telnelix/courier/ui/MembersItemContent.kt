/*
 * Builds the item lambda for a lazy list of server members. Each index selects a member and shows
 * its avatar, name badges and role label. The row becomes tappable only when the viewer may manage
 * that member: it must be someone else, must not be OWNER, and the viewer must either own the
 * server or be an ADMIN acting on a MEMBER. A per-item remembered menuOpen flag is shared by the
 * row click, the dropdown dismiss and the menu content, which also receives the members state.
 */
package com.telnelix.courier.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnelix.courier.CourierGraph
import com.telnelix.courier.data.ChatServer
import com.telnelix.courier.data.ServerMember
import kotlinx.coroutines.CoroutineScope

/** One member row; tapping it opens the management menu when the viewer may manage this member. */
@Composable
internal fun membersItemContent(
    items: List<ServerMember>,
    selfId: String,
    server: ChatServer,
    coroutineScope: CoroutineScope,
    graph: CourierGraph,
    context: Context,
    members: MutableState<List<ServerMember>>,
): @Composable (LazyItemScope.(Int) -> Unit) = { i ->
    val m = items[i]
    val menuOpen = remember { mutableStateOf(false) }
    val canManageSomeone = m.id != selfId &&
        m.role != "OWNER" &&
        (server.owns || (server.role == "ADMIN" && m.role == "MEMBER"))
    Box { // anchor for the dropdown below
        // The click is disabled rather than the row hidden. For example, a non-owner ADMIN viewing
        // another ADMIN gets an inert row, because the target role is not MEMBER.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(
                    enabled = canManageSomeone,
                    onClick = remember { { menuOpen.value = true } },
                )
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Avatar(name = m.displayName, size = 44)
            Spacer(Modifier.width(14.dp))
            // weight(1f) gives the text column all width left after the 44-size avatar and the
            // 14dp spacer.
            Column(Modifier.weight(1f)) {
                NameLine(
                    name = m.displayName,
                    verified = m.verified,
                    support = m.support,
                    bot = m.bot,
                    fontSize = 16.sp,
                )
                // Only the MEMBER role is drawn muted; every other role string, such as ADMIN or
                // OWNER, is drawn in yellow.
                Text(roleLabel(m.role), color = if (m.role == "MEMBER") muted else yellow, fontSize = 13.sp)
            }
        }
        // The menu sits inside the Box so it anchors to this row. It shows while menuOpen is true,
        // and a dismiss resets the flag.
        DropdownMenu(
            expanded = menuOpen.value,
            onDismissRequest = remember { { menuOpen.value = false } },
            containerColor = field,
        ) {
            // MemberMenuContent returns a scoped function that is applied to this menu's scope. It
            // gets the same menuOpen state the row click sets, plus the members list state.
            MemberMenuContent(server, m, coroutineScope, graph, context, menuOpen, members)(this)
        }
    }
}

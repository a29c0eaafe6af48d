/*
 * Builds the dropdown entries for one server member. The server owner sees a role toggle for
 * members that are not bots, and every member shows a kick entry. Each click closes the menu, runs
 * the API call in a coroutine, then calls reload with the shared members state.
 */
package com.telnelix.courier.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.telnelix.courier.CourierGraph
import com.telnelix.courier.R
import com.telnelix.courier.data.ChatServer
import com.telnelix.courier.data.ServerMember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds everything a click handler needs; menu and members are state the handlers write back to.
 */
internal class MemberMenuContent(
    private val server: ChatServer,
    private val member: ServerMember,
    private val scope: CoroutineScope,
    private val graph: CourierGraph,
    private val context: Context,
    private val menu: MutableState<Boolean>,
    private val members: MutableState<List<ServerMember>>,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // The kick entry below has no such check.
        if (server.owns && !member.bot) {
            // Plain members get promoted, everyone else is set back to member.
            val toAdmin = member.role == "MEMBER"
            // For role "ADMIN", toAdmin is false, so the click sends "MEMBER"; any role other than
            // exactly "MEMBER" takes that path.
            DropdownMenuItem(
                text = { roleLabel(toAdmin) },
                onClick =
                    remember(scope, graph, server, member, toAdmin) {
                        {
                            // The menu closes before the request starts, so it closes even when
                            // the call is slow or fails.
                            menu.value = false
                            scope.launch {
                                // A failed call is caught here, so the reload still runs; this
                                // entry shows no error.
                                runCatching { graph.api.setRole(server.id, member.id, if (toAdmin) "ADMIN" else "MEMBER") }
                                reload(graph, server, members)
                            }
                            // scope.launch returns a Job; ending with Unit gives the lambda the ()
                            // -> Unit type onClick expects.
                            Unit
                        }
                    },
            )
        }
        DropdownMenuItem(
            text = kickLabel,
            onClick =
                remember(scope, graph, server, member, context) {
                    {
                        menu.value = false
                        scope.launch {
                            val result = runCatching { graph.api.kick(server.id, member.id) }
                            // Only failure is reported; success falls straight through to the
                            // reload.
                            if (result.isFailure) {
                                Toast.makeText(
                                    context,
                                    R.string.failed_generic,
                                    Toast.LENGTH_SHORT,
                                ).show()
                            }
                            reload(graph, server, members)
                        }
                        Unit
                    }
                },
        )
    }
}

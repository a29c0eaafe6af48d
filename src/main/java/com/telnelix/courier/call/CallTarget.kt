/*
 * A sealed hierarchy, so a when over it is exhaustive; Dispatch is one shared object with no
 * fields, while the others carry ids and display names.
 */
package com.telnelix.courier.call

/** Who a call goes to: a person, dispatch, a group room's members, or a voice channel. */
sealed class CallTarget {
    data class Courier(val id: String, val name: String, val verified: Boolean, val support: Boolean) : CallTarget()

    data object Dispatch : CallTarget()

    data class Group(val roomId: String, val name: String) : CallTarget()

    data class Voice(val roomId: String, val name: String, val serverName: String) : CallTarget()
}

/*
 * Serializable server reference carrying only an id and a name.
 */
package com.telnelix.courier.data

import kotlinx.serialization.Serializable

@Serializable
data class ServerRef(val id: String, val name: String)

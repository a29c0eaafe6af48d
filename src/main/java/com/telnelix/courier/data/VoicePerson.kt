/*
 * Plain immutable value of three strings, compared by all three fields.
 */
package com.telnelix.courier.data

data class VoicePerson(val connId: String, val id: String, val name: String)

/*
 * Immutable value holding four fields; equality and hashing compare all four fields.
 */
package com.telnelix.courier.data

data class Typist(val roomId: String, val id: String, val name: String, val isDispatch: Boolean)

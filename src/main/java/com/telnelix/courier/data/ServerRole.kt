/*
 * Three role names held as string constants, each equal to its own name.
 */
package com.telnelix.courier.data

/** String role model. */
object ServerRole {
    const val OWNER = "OWNER"
    const val ADMIN = "ADMIN"
    const val MEMBER = "MEMBER"
}

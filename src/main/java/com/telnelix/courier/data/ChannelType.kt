/*
 * Channel type names kept as plain string constants, each equal to its own name.
 */
package com.telnelix.courier.data

object ChannelType {
    const val TEXT = "TEXT"
    const val VOICE = "VOICE"
}

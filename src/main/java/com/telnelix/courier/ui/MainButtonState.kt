/*
 * Holds the visible, active, text and progress state of a button.
 */
package com.telnelix.courier.ui

internal data class MainButtonState(
    val visible: Boolean = false,
    val active: Boolean = true,
    val text: String = "",
    val progress: Boolean = false,
)

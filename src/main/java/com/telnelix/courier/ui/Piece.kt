/*
 * Holds one piece's x, speed, phase and color; visible only within this file.
 */
package com.telnelix.courier.ui

import androidx.compose.ui.graphics.Color

private data class Piece(val x: Float, val speed: Float, val phase: Float, val color: Color)

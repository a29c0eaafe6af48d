package com.telnelix.courier.ui

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

/**
 * A speech-bubble outline: rounded corners, with an optional sharp little tail at the top —
 * top-LEFT for an incoming bubble, top-RIGHT for an outgoing one. When [tail] is false the
 * corner that would carry the tail gets the rounded radius too.
 */
class BubbleShape(private val mine: Boolean, private val tail: Boolean) : Shape {
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        val radius = with(density) { RADIUS.toPx() }
        val tailSize = with(density) { TAIL.toPx() }
        // The body leaves room for the tail: on the right for mine, on the left for theirs.
        // Only the top corner under a visible tail is square.
        val left = if (mine) 0f else tailSize
        // Room for the tail is set aside even when tail is false, so the body width is the same
        // either way. For example, a width of 200px with an 8px tail gives an outgoing body from 0
        // to 192.
        val right = if (mine) size.width - tailSize else size.width
        val topAtTail = CornerRadius.Zero
        val rounded = CornerRadius(radius)
        val topLeft = if (!mine && tail) topAtTail else rounded
        val topRight = if (mine && tail) topAtTail else rounded
        val path = Path().apply {
            addRoundRect(RoundRect(left, 0f, right, size.height, topLeft, topRight, rounded, rounded))
            if (tail) {
                if (mine) {
                    // The triangle starts 1px inside the body edge so it overlaps the rounded rect
                    // and no seam shows where the tail meets the body.
                    moveTo(right - 1f, 0f)
                    lineTo(size.width, 0f)
                    lineTo(right - 1f, tailSize * 1.3f)
                } else {
                    moveTo(left + 1f, 0f)
                    lineTo(0f, 0f)
                    lineTo(left + 1f, tailSize * 1.3f)
                }
                close()
            }
        }
        return Outline.Generic(path)
    }
}

/*
 * Builds a Compose outline for a rounded rectangle with a centred tail whose tip touches the
 * bottom of the given size, tracing the path clockwise from the top-left corner.
 */
package xyz.garrira.javid.belvirio.feature.explore

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import kotlin.math.min

/**
 * Speech-bubble shape with a centered, downward-pointing tail.
 */
class BubbleShape(
    private val cornerRadius: Dp,
    private val tail: Dp,
) : Shape {
    override fun createOutline(
        size: Size,
        layoutDirection: LayoutDirection,
        density: Density,
    ): Outline {
        val tailPx = with(density) { tail.toPx() }
        val width = size.width
        // The body leaves the bottom tail pixels free, so the tail tip lands exactly at
        // size.height.
        val height = size.height - tailPx
        // Clamping to half the smaller side keeps the arcs apart: width 100, body height 40,
        // corner 30px gives radius 20.
        val radius = min(with(density) { cornerRadius.toPx() }, min(height / 2f, width / 2f))
        val mid = width / 2f

        val path = Path().apply {
            moveTo(radius, 0f)
            lineTo(width - radius, 0f)
            arcTo(Rect(width - 2 * radius, 0f, width, 2 * radius), -90f, 90f, false)
            lineTo(width, height - radius)
            arcTo(Rect(width - 2 * radius, height - 2 * radius, width, height), 0f, 90f, false)
            // The tail base spans 1.7 tail widths centred on mid, and both curves bend towards the
            // tip at (mid, size.height).
            lineTo(mid + 0.85f * tailPx, height)
            quadraticTo(mid + 0.25f * tailPx, height, mid, size.height)
            quadraticTo(mid - 0.25f * tailPx, height, mid - 0.85f * tailPx, height)
            lineTo(radius, height)
            arcTo(Rect(0f, height - 2 * radius, 2 * radius, height), 90f, 90f, false)
            lineTo(0f, radius)
            arcTo(Rect(0f, 0f, 2 * radius, 2 * radius), 180f, 90f, false)
            close()
        }
        return Outline.Generic(path)
    }
}

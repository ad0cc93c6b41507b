/*
 * Builds a filled copy of an outlined vector icon. The same default size and viewport are kept, so
 * it draws at the original scale, and every path is re-added with a solid black fill. The work is
 * wrapped in remember keyed on the receiver, so the copy is rebuilt only when a different vector
 * is passed.
 */
package xyz.garrira.javid.belvirio.core.ui.icons

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.VectorGroup
import androidx.compose.ui.graphics.vector.VectorPath

/**
 * Returns a filled variant of an outlined [ImageVector], preserving glyph size and geometry:
 * every path is filled solid black, keeping its stroke.
 */
@Composable
fun ImageVector.filled(): ImageVector =
    remember(this) {
        val builder = ImageVector.Builder(
            name = "$name-filled",
            defaultWidth = defaultWidth,
            defaultHeight = defaultHeight,
            viewportWidth = viewportWidth,
            viewportHeight = viewportHeight,
        )
        addFilledNodes(builder, root)
        builder.build()
    }

/**
 * Walks the tree depth first and keeps path order, so drawing order is unchanged. Nested groups
 * are flattened: their paths go straight into the builder, with no group of their own.
 */
private fun addFilledNodes(builder: ImageVector.Builder, group: VectorGroup) {
    for (node in group) {
        when (node) {
            is VectorGroup -> addFilledNodes(builder, node)
            is VectorPath -> builder.addPath(
                pathData = node.pathData,
                pathFillType = node.pathFillType,
                name = node.name,
                fill = SolidColor(Color.Black),
                fillAlpha = 1f,
                stroke = node.stroke,
                strokeAlpha = node.strokeAlpha,
                strokeLineWidth = node.strokeLineWidth,
                strokeLineCap = node.strokeLineCap,
                strokeLineJoin = node.strokeLineJoin,
                strokeLineMiter = node.strokeLineMiter,
            )
        }
    }
}
